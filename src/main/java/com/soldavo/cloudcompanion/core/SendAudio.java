/*
 * Uploads a byte buffer as one HTTP POST to /audio.input over a TcpSocket. It connects, sends a
 * header whose Host and Content-Length come from the ip and len arguments, and waits 100 ms. It
 * then writes the body in 4096-byte chunks, pausing one second once more than 20000 bytes have
 * gone out since the last pause. The socket is closed and cleared at the end whether or not
 * Connect succeeded.
 */
package com.soldavo.cloudcompanion.core;

public class SendAudio {
    TcpSocket audioSocket = null;
    String _header =  "POST /audio.input HTTP/1.1\r\n" +
                      "Host: %s\r\n" +
                      "Content-Type: audio/wav\r\n" +
                      "Content-Length: %d\r\n" +
                      "Accept: */*\r\n" +
                      "\r\n";
    void send(String ip,int port,byte[] buf,int len) {
        if(audioSocket == null)
        {
            audioSocket = new TcpSocket();
            int length = 0;
            int sentSincePause = 0;
            int sendLength = 1024*4;
            if (audioSocket.Connect(ip,port)) {
                audioSocket.sendString(String.format(_header,ip,len));
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                while (length < len) {
                    // pause for a second after every ~20000 bytes
                    if(sentSincePause > 20000) {
                        // Five 4096-byte chunks make 20480 bytes, so the pause falls before every
                        // sixth chunk.
                        sentSincePause = 0;
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    // The remainder fits in one chunk. For example, len 10000 sends 4096, then
                    // 4096, then the last 1808 bytes.
                    if(len-length <= sendLength) {
                        audioSocket.send(buf, length, len - length);
                        length = len;
                        break;
                    }
                    else{
                        audioSocket.send(buf, length, sendLength);
                        length+=sendLength;
                        sentSincePause+=sendLength;
                    }
                }
            }

        }
        if(audioSocket!=null) {
            audioSocket.close();
            audioSocket = null;
        }
    }
}
