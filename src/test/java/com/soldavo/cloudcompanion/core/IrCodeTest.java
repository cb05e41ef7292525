package com.soldavo.cloudcompanion.core;

import static org.junit.Assert.*;

import java.io.File;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The IR code helpers: packets sent to the car and codes studied from it. */
public class IrCodeTest {
	private static final byte[] EXIT = { (byte) 0x92, 7, 4, 3, 2, 0, 2 };

	@Rule
	public TemporaryFolder _folder = new TemporaryFolder();

	@Before
	public void reset() {
		Study_IR_Code.Reset_Study_IRcode_var();
	}

	// Timings become high-byte-first pairs, then framed packets of at most 252 payload bytes.
	@Test
	public void sendPackets() {
		assertArrayEquals(new byte[] { 0x12, 0x34, 0x23, 0x45 }, Send_IR_Code.SendIRcode_to_Byte(new int[] { 0x1234, 0x12345 }));
		assertArrayEquals(new int[] { 38, 0 }, Send_IR_Code.Get_After_of_HZ_Unit_Time_IRcodeTime(new int[] { 1000, 25 }, 26));

		byte[] data = new byte[600];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) (i * 7 + 1);
		}
		byte[][] packets = Send_IR_Code.Convert_IRcode_Packet(data, 252);
		assertEquals(3, packets.length);
		for (int p = 0; p < 3; p++) {
			int length = p < 2 ? 252 : 96;
			assertEquals((byte) 0x92, packets[p][0]);
			assertEquals((byte) (length + 3), packets[p][1]);
			byte checksum = packets[p][1];
			for (int i = 0; i < length; i++) {
				assertEquals(data[p * 252 + i], packets[p][2 + i]);
				checksum ^= data[p * 252 + i];
			}
			assertEquals(checksum, packets[p][length + 2]);
		}
		// the short last packet keeps the full row length, zero after its checksum
		assertEquals(255, packets[2].length);
		assertEquals(0, packets[2][99]);

		byte[][] exact = Send_IR_Code.Convert_IRcode_Packet(Arrays.copyOf(data, 504), 252);
		assertEquals(2, exact.length);
		assertEquals(data[503], exact[1][253]);
	}

	// Chunks collect into the frame; an overflowing chunk is dropped and writing restarts at 0.
	@Test
	public void collectChunks() {
		Study_IR_Code.Push_GetByte_Into_IR_Code(3, new byte[] { 1, 2, 3 });
		Study_IR_Code.Push_GetByte_Into_IR_Code(2, new byte[] { 4, 5 });
		assertArrayEquals(new byte[] { 1, 2, 3, 4, 5 }, Arrays.copyOf(Study_IR_Code.IR_Code, 5));
		Study_IR_Code.Push_GetByte_Into_IR_Code(1610, new byte[1610]);
		assertEquals(4, Study_IR_Code.IR_Code[3]);
		Study_IR_Code.Push_GetByte_Into_IR_Code(1, new byte[] { 9 });
		assertEquals(9, Study_IR_Code.IR_Code[0]);
	}

	// The exit command ends a full frame at 1600, is suspect elsewhere, and the command bytes are told apart.
	@Test
	public void commands() {
		assertEquals(0, Study_IR_Code.Find_The_ExitStudyIR_cmd_Byte());
		System.arraycopy(EXIT, 0, Study_IR_Code.IR_Code, 1600, 7);
		assertEquals(1, Study_IR_Code.Find_The_ExitStudyIR_cmd_Byte());
		System.arraycopy(EXIT, 0, Study_IR_Code.IR_Code, 10, 7);
		assertEquals(2, Study_IR_Code.Find_The_ExitStudyIR_cmd_Byte());

		assertEquals(2, Study_IR_Code.Get_The_Enter_Study_IR_CmdBytes(EXIT));
		assertEquals(1, Study_IR_Code.Get_The_Enter_Study_IR_CmdBytes(new byte[] { (byte) 0x92, 7, 4, 3, 1, 0, 1 }));
		assertEquals(0, Study_IR_Code.Get_The_Enter_Study_IR_CmdBytes(new byte[] { (byte) 0x92, 7, 4, 3, 1, 0, 2 }));
	}

	// A studied code needs at least 10 timings before the first zero; timings are pairs times 16.
	@Test
	public void studiedCode() {
		for (int i = 0; i < 9; i++) {
			Study_IR_Code.IR_Code[i * 2] = 1;
			Study_IR_Code.IR_Code[i * 2 + 1] = 0x2C;
		}
		assertNull(Study_IR_Code.Get_Studied_IR_code_byte());
		assertEquals(4800, Study_IR_Code.IR_code_time[0]);
		Study_IR_Code.IR_Code[19] = 5;
		byte[] code = Study_IR_Code.Get_Studied_IR_code_byte();
		assertArrayEquals(Arrays.copyOf(Study_IR_Code.IR_Code, 20), code);
		assertEquals(80, Study_IR_Code.IR_code_time[9]);
	}

	// Codes are appended to a .dat file one per line and read back.
	@Test
	public void datRoundTrip() throws Exception {
		String path = new File(_folder.getRoot(), "code.dat").getPath();
		assertTrue(Study_IR_Code.WriteToDat_with_Enter(path, new int[] { 4800, 560 }));
		assertTrue(Study_IR_Code.WriteToDat_with_Enter(path, new int[] { 1690 }));
		assertArrayEquals(new int[] { 4800, 560, 1690 }, Study_IR_Code.ReadToDat_with_Enter(path));
		assertEquals(0, Study_IR_Code.ReadToDat_with_Enter(path + ".missing").length);
		assertFalse(Study_IR_Code.WriteToDat_with_Enter(_folder.getRoot().getPath() + "/no/such/dir.dat", new int[] { 1 }));
	}
}
