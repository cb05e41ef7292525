/*
 * Prepares IR timing data for sending in three steps that can be chained.
 * Get_After_of_HZ_Unit_Time_IRcodeTime divides the times by a unit, SendIRcode_to_Byte splits each
 * int into two big-endian bytes, and Convert_IRcode_Packet cuts those bytes into framed packets.
 * Each packet is 0x92, then a length byte, the payload, and a trailing XOR checksum. The public
 * static fields hold values such as the default 252-byte payload size, and none of these methods
 * read or write them.
 */
package com.soldavo.cloudcompanion.core;

public class Send_IR_Code {

    public static int Send_IR_Control_Code_Step = 0;
    public static int IR_Code_Every_Packet_Byte_Num = 252;
    public static int Send_IR_Control_Code_Packets_All_Byte_Num;
    public static byte[][] Send_IR_Control_Code_Packets;
    public static int Send_IR_Control_Code_Packets_i;

    /**
     * Each int becomes its high byte then its low byte, keeping only its low 16 bits: 0x1234 gives
     * 0x12, 0x34, and 70000 (0x11170) gives 0x11, 0x70.
     */
    public static byte[] SendIRcode_to_Byte(int[] Send_IRcode_IntArry) {
        int Send_IRcode_IntArry_Num = Send_IRcode_IntArry.length;
        int SendIRcode_Byte_Num = Send_IRcode_IntArry_Num * 2;
        int i;
        byte[] SendIRcode_Byte = new byte[SendIRcode_Byte_Num];
        for (i = 0;i < Send_IRcode_IntArry_Num;i++){
            SendIRcode_Byte[i*2] =(byte) (Send_IRcode_IntArry[i] >> 8);
            SendIRcode_Byte[i*2+1] = (byte) (Send_IRcode_IntArry[i]);
        }
        return SendIRcode_Byte;
    }
    
    /**
     * Splits the bytes into ceil(n/L) packets, where L is Packet_Byte_length. For example, 600
     * bytes with L 252 give two full packets and a third holding the 96 leftover bytes.
     */
    public static byte[][] Convert_IRcode_Packet(byte[] Send_IRcode_to_Byte,int Packet_Byte_length) {
        int Packet_Num;
        int The_Last_Packet_Byte_Num;

        int Packet_Num_i,i;
        int Send_IRcode_to_Byte_num = Send_IRcode_to_Byte.length;
        Packet_Num = Send_IRcode_to_Byte_num/Packet_Byte_length;
        The_Last_Packet_Byte_Num = Send_IRcode_to_Byte_num%Packet_Byte_length;
        if(The_Last_Packet_Byte_Num != 0)//有剩余数据，则包数加一
        {
            Packet_Num++;
        }
        // Every row gets L+3 bytes, so a short last packet keeps zero padding after its checksum;
        // its length byte, not the array length, tells how much is used.
        byte[][] Packet = new byte[Packet_Num][Packet_Byte_length + 3];

        if(The_Last_Packet_Byte_Num == 0)
        {
            for(Packet_Num_i = 0;Packet_Num_i < Packet_Num;Packet_Num_i++)
            {
                byte Checksum;
                Packet[Packet_Num_i][0] = (byte) 0x92;//header
                // The length counts header, length byte, payload and checksum, so L must stay at
                // most 252 for L+3 to fit in one unsigned byte.
                Packet[Packet_Num_i][1] = (byte) (Packet_Byte_length+3);//length
                // The checksum starts from the length byte and XORs in each payload byte; the 0x92
                // header is left out.
                Checksum = Packet[Packet_Num_i][1];
                Packet[Packet_Num_i][2] = Send_IRcode_to_Byte[(Packet_Num_i*Packet_Byte_length)];//Packet
                Checksum = (byte) (Packet[Packet_Num_i][2] ^ Checksum);
                for(i = 3;i<(Packet_Byte_length+3-1);i++)//减一是给后面checksum留端口
                {
                    Packet[Packet_Num_i][i] = Send_IRcode_to_Byte[(Packet_Num_i*Packet_Byte_length+i-2)];
                    Checksum =(byte)(Packet[Packet_Num_i][i] ^ Checksum);
                }
                Packet[Packet_Num_i][Packet_Byte_length+3-1]= Checksum;
            }
        }
        else
        {
            // Every packet except the last is full and built exactly as in the branch above.
            for(Packet_Num_i = 0;Packet_Num_i < (Packet_Num-1);Packet_Num_i++)
            {
                byte Checksum;
                Packet[Packet_Num_i][0] = (byte) 0x92;//header
                Packet[Packet_Num_i][1] = (byte) (Packet_Byte_length+3);//length
                Checksum = Packet[Packet_Num_i][1];
                Packet[Packet_Num_i][2] = Send_IRcode_to_Byte[(Packet_Num_i*Packet_Byte_length)];//Packet
                Checksum = (byte) (Packet[Packet_Num_i][2] ^ Checksum);
                for(i = 3;i<(Packet_Byte_length+3-1);i++)//减一是给后面checksum留端口
                {
                    Packet[Packet_Num_i][i] = Send_IRcode_to_Byte[(Packet_Num_i*Packet_Byte_length+i-2)];
                    Checksum =(byte) (Packet[Packet_Num_i][i] ^ Checksum);
                }
                Packet[Packet_Num_i][Packet_Byte_length+3-1]= Checksum;
            }

            Packet_Num_i = Packet_Num - 1;
            byte Checksum;
            Packet[Packet_Num_i][0] = (byte) 0x92;//header
            // The last packet's length uses the remainder: 96 leftover bytes give a length of 99,
            // with the checksum at index 98.
            Packet[Packet_Num_i][1] = (byte) (The_Last_Packet_Byte_Num+3);//length
            Checksum = Packet[Packet_Num_i][1];
            Packet[Packet_Num_i][2] = Send_IRcode_to_Byte[(Packet_Num_i*Packet_Byte_length)];//Packet
            Checksum = (byte) (Packet[Packet_Num_i][2] ^ Checksum);
            for(i = 3;i<(The_Last_Packet_Byte_Num+3-1);i++)//减一是给后面checksum留端口
            {
                Packet[Packet_Num_i][i] = Send_IRcode_to_Byte[(Packet_Num_i*Packet_Byte_length+i-2)];
                Checksum = (byte) (Packet[Packet_Num_i][i] ^ Checksum);
            }
            Packet[Packet_Num_i][The_Last_Packet_Byte_Num+3-1]= Checksum;
        }
        return Packet;
    }
    /**
     * Integer division truncates, e.g. 1000/26 gives 38; a HZ_Unit_Time of 0 throws
     * ArithmeticException.
     */
    public static int[] Get_After_of_HZ_Unit_Time_IRcodeTime(int[] arry,int HZ_Unit_Time) {
        int arry_num = arry.length;
        int i;
        int[] After_of_HZ_Unit_Time_IRcodeTime = new int[arry_num];
        for (i = 0;i<arry_num;i++) {
            After_of_HZ_Unit_Time_IRcodeTime[i] = arry[i]/HZ_Unit_Time;
        }
        return After_of_HZ_Unit_Time_IRcodeTime;
    }
}
