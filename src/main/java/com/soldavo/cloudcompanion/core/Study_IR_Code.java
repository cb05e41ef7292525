/*
 * Collects a learned IR code from incoming bytes and turns it into timing data; it also has
 * helpers that save and load int arrays as text files. Received chunks are appended to the shared
 * static IR_Code buffer by Push_GetByte_Into_IR_Code. The two matchers look for fixed 7-byte
 * command frames, one in a given buffer and one inside IR_Code. Get_Studied_IR_code_byte decodes
 * the buffer and copies out the bytes in use. All state is static and shared, and
 * Reset_Study_IRcode_var clears the buffer and the fill position before a new capture.
 */
package com.soldavo.cloudcompanion.core;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Study_IR_Code {

    public static boolean WIFI_Car_Entry_Study_IR_flag = false;
    private static final int IR_Code_Num = 1607;
    public static byte[] IR_Code = new byte[1614];
    private static int Get_IR_Code_byte_Num;
    
    public static boolean Get_The_Correct_IR_Code_Flag = false;
    public static int Get_The_Correct_IR_Code_Num = 0;
    
    public static int IR_code_time_Num = 803;
    public static int[] IR_code_time = new int[Study_IR_Code.IR_code_time_Num];

    public static void Push_GetByte_Into_IR_Code(int Byte_Num, byte[] IR_Code_buf) {
        // A chunk that would overflow the 1614-byte buffer is dropped and the fill position
        // restarts at 0, so the next chunk overwrites the start. For example, at 1600 bytes a
        // 20-byte chunk is discarded.
        if ((Get_IR_Code_byte_Num + Byte_Num) > 1614) {
            Get_IR_Code_byte_Num = 0;
        }
        else {
            System.arraycopy(IR_Code_buf, 0, IR_Code, Get_IR_Code_byte_Num, Byte_Num);
            Get_IR_Code_byte_Num += Byte_Num;
        }
    }


    public static int Find_The_ExitStudyIR_cmd_Byte() {
        int i;
        // i runs from 0 to 1607; IR_Code holds 1614 bytes, so the last check reads index 1613 and
        // stays in bounds.
        for (i = 0;i < IR_Code_Num+1;i++)
        {
            if(    IR_Code[i] == (byte)0x92
                && IR_Code[i+1] == (byte)0x07
                && IR_Code[i+2] == (byte)0x04
                && IR_Code[i+3] == (byte)0x03
                && IR_Code[i+4] == (byte)0x02
                && IR_Code[i+5] == (byte)0x00
                && IR_Code[i+6] == (byte)0x02)
            {
                System.out.println("2222222 i = "+i);
                // Only the first match counts. It returns 1 only when the frame starts at 1600, so
                // that it ends exactly at index 1606. Any other match position returns 2, and no
                // match at all returns 0.
                if(i == (IR_Code_Num-7))//完美的情况（不过可能还是在别的数据里）
                {
                    return 1;
                }
                else//都已经匹配到后面那个字符了，可能是错误信号（不过可能还是在别的数据里）
                {
                    return 2;
                }
            }
        }
        return 0;
    }

    public static void Reset_Study_IRcode_var() {
        Get_IR_Code_byte_Num = 0;
        Arrays.fill(IR_Code, (byte) 0);
    }

    /**
     * Reads byte_buf[0..6], so the caller must pass at least 7 bytes. Returns 1 for the frame
     * ending 01 00 01, 2 for the one ending 02 00 02, and 0 otherwise.
     */
    public static int Get_The_Enter_Study_IR_CmdBytes(byte[] byte_buf) {
        if (byte_buf[0] == (byte)0x92
          &&byte_buf[1] == (byte)0x07
          &&byte_buf[2] == (byte)0x04
          &&byte_buf[3] == (byte)0x03
          &&byte_buf[4] == (byte)0x01
          &&byte_buf[5] == (byte)0x00
          &&byte_buf[6] == (byte)0x01) {
            return 1;
        }
        else if (byte_buf[0] == (byte) 0x92
                && byte_buf[1] == (byte) 0x07
                && byte_buf[2] == (byte) 0x04
                && byte_buf[3] == (byte) 0x03
                && byte_buf[4] == (byte) 0x02
                && byte_buf[5] == (byte) 0x00
                && byte_buf[6] == (byte) 0x02) {
            return 2;
        }
        return 0;
    }
    public static int Dealwith_IR_code_byte()
    {
        int i;
        for(i = 0;i< IR_code_time_Num;i++) {
            // Joins each byte pair big-endian as unsigned values: 0x01, 0x2C give 300.
            IR_code_time[i] =      ( IR_Code[i*2]& (0xff) )<<8;
            IR_code_time[i] = IR_code_time[i] | ( IR_Code[i*2+1]& (0xff) );
        }

        for(i = 0;i< IR_code_time_Num;i++) {
            // Scales each timing by 16, so 300 becomes 4800.
            IR_code_time[i] = IR_code_time[i] *16;
        }

        // Counts timings up to the first zero; if none is zero, the count is 803.
        for(i = 0;i< IR_code_time_Num;i++) {
            if(IR_code_time[i] == 0) {
                break;
            }
        }
        return i;
    }

    public static byte[] Get_Studied_IR_code_byte() {
        int IR_code_time_num;
        
        byte[] IR_code_Studied = null;

        IR_code_time_num = Dealwith_IR_code_byte();
        // Accepts only 10 to 802 non-zero timings and otherwise returns null. The copy takes the
        // raw bytes, two per timing, not the scaled times.
        if(IR_code_time_num >= 10 && IR_code_time_num < IR_code_time_Num) {
            IR_code_Studied = new byte[IR_code_time_num*2];
            System.arraycopy(IR_Code, 0, IR_code_Studied, 0, IR_code_time_num*2);
        }

        return IR_code_Studied;
    }

    public static boolean WriteToDat_with_Enter(String sdcardPath,int[] arry) {
        boolean flag = true;

        FileWriter out = null;
        File file = new File(sdcardPath);
        try {
            // Appends to any existing file, one value per line with CRLF line endings.
            out = new FileWriter(file,true);
            for(int i = 0;i < arry.length; i++) {
                out.write(arry[i] + "\r\n");
            }
            out.close();
        }
        catch (Exception e) {
            // Returns false on any write error; the finally block still tries to close the writer.
            return false;
        }
        finally
        {
            try{
                out.close();
            }
            catch (Exception e){

            }
        }
        System.out.println("\ufffd\ufffd\ufffd\ufffd\ufffd\u013c\ufffd");
        return flag;
    }

    public static int[] ReadToDat_with_Enter(String sdcardPath){
        File file = new File(sdcardPath);
        BufferedReader in =null;
        List<String> list = new ArrayList<String>();
        try {
            String line="";
            in = new BufferedReader(new FileReader(file));
            while( (line=in.readLine()) != null ) {
                //读取到的内容给line变量
                list.add(line);
            }
            in.close();
        }
        catch (IOException e) {
            e.printStackTrace();
        }

        // After a read error the lines read so far are still parsed, and a missing file gives an
        // empty array.
        int[] intString_number =new int[list.size()];

        for (int i = 0; i < list.size(); i++) {
            // A blank or non-numeric line makes parseInt throw NumberFormatException out of this
            // method.
            intString_number[i] = Integer.parseInt(list.get(i));
        }
        return intString_number;
    }

    public static void WriteToDat_with_TAB(String sdcardPath,int[] arry) {

        FileWriter out = null;
        File file = new File(sdcardPath);
        try {
            // Appends one row per call, each value followed by a tab, and ends the row with CRLF.
            out = new FileWriter(file, true);
            for(int i = 0;i < arry.length; i++) {
                out.write(arry[i] + "\t");
            }
            out.write("\r\n");//换行
            out.close();
        }
        catch (Exception e) {
        }
        finally
        {
            try{
                out.close();
            }
            catch (Exception e){

            }
        }
        System.out.println("\ufffd\ufffd\ufffd\ufffd\ufffd\u013c\ufffd");
    }

    public static void ReadToDat_with_TAB(String sdcardPath){
        File file = new File(sdcardPath);
        BufferedReader in =null;

        String[] intString_number;
        int[] intint_number;
        try {
            in = new BufferedReader(new FileReader(file));
            String line="";
            while( (line=in.readLine()) != null ) {
                //读取到的内容给line变量
                intString_number = line.split("\t");//分割
                intint_number = new int[intString_number.length];
                for(int i =0;i<intString_number.length;i++) {
                    intint_number[i] = Integer.parseInt(intString_number[i]);
                }
            }
        }
        catch (Exception e) {

        }
        finally
        {
            try{
                in.close();
            }
            catch (Exception e){

            }
        }
    }

}
