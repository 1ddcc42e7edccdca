/*
 * Builds and checks the byte frames exchanged with a device: a 4-byte header (type, sequence,
 * little-endian length), the data, one zero byte and a little-endian 16-bit checksum, padded to
 * 64-byte blocks. MakePayload produces these frames. VerifyChecksum recomputes CalcCheckSum over
 * the header and data, and Report2String relies on it before decoding a report. A separate 64-byte
 * flag block holds four-byte slots, each made of two markers (0x59 or 0x4E) and two values.
 * MakeServiceFlag and UpdateServiceFlag write these slots and ParseServiceFlag reads them back.
 * The remaining static helpers slice byte ranges or render them as hex or text, and no state is
 * kept between calls.
 */
package com.zenvavia.gcubenfc;

import java.nio.charset.Charset;
import java.util.Arrays;

public class PayloadUtil {
	
	/**
	 * (64-단위로 데이터 길이를 만드는 함수.)
	 * @param data: transfer 할 데이터.
	 * @param transfer_len: transfer 단위. (default=64)
	 * @return: 64 byte단위로 끊어져야 되는 데이터 
	 */
	
	public static byte[] transformData(byte data[], int transfer_len)
	{
		// Pads data with zeros to a whole number of transfer_len blocks; e.g. 70 bytes with
		// transfer_len 64 gives total_loop 1 and remain_data 6, so the loop count becomes 2 and
		// 128 bytes are returned. A transfer_len of 0 throws ArithmeticException, and empty data
		// yields an empty array.
		int data_length = data.length;
		int total_loop = data_length/transfer_len;
		int remain_data = data_length%transfer_len;
		
		if(remain_data != 0)
			total_loop++;
		
		byte retval[] = new byte[total_loop*transfer_len];
		System.arraycopy(data, 0, retval, 0, data.length);
		
		// New Java arrays already start zeroed, so these padding bytes are 0 before the loop runs.
		for(int i = 0; remain_data != 0 && i<transfer_len - remain_data; i++)
		{
			retval[data_length + i] = 0;
		}
		
		return retval;
	}
	
	/**
	 * (16진수 데이터 CheckSum 계산함수
	 * @param data
	 * @param len
	 * @return
	 */
	static public int CalcCheckSum(byte data[], int len)
	{
		// Each step rotates the 16-bit sum right by one bit and adds the next unsigned byte; e.g.
		// bytes 0x01, 0x02 give 0x0001, then 0x8000 + 0x02 = 0x8002. Byte order changes the
		// result, and len must not exceed data.length.
		int sum = 0;

		for(int i = 0; i<len; i++)
		{
			sum = (sum>>1) + ((sum&1)<<15) + (data[i]&0xff);
			sum &=0xffff;
		}
		
		return sum;
	}
	
	static public int CalcCheckSum(byte data[], int len, int offset)
	{
		// Same rotate-and-add sum, taken over data[offset] to data[offset + len - 1], so a frame
		// inside a larger buffer is checked without copying.
		int sum = 0;

		for(int i = 0; i<len; i++)
		{
			sum = (sum>>1) + ((sum&1)<<15) + (data[i+offset]&0xff);
			sum &=0xffff;
		}
		
		return sum;
	}
	
	static public int VerifyChecksum(byte payload[])
	{
		// A matching checksum returns 0 and anything else returns nonzero; -1 also covers input
		// too short for the header or for the declared frame.
		if(payload.length < 4)
			return -1;
		
		// Header and data length: 4 header bytes plus the length in bytes 2 (low) and 3 (high),
		// both read unsigned.
		int payload_len = (payload[2]&0xff) + (payload[3]&0xff) * 256 + 4;
		if(payload_len < 0)
			return -1;
		
		// The checksum follows the data and one zero byte, so payload_len + 3 bytes are needed;
		// e.g. a length field of 3 gives payload_len 7, a sum over bytes 0 to 6 and a checksum
		// read from bytes 8 and 9.
		if(payload_len + 3 > payload.length)
			return -1;
		
		int retval = CalcCheckSum(payload, payload_len);
		int checksum = (payload[payload_len + 1]&0xff)+((payload[payload_len + 2]&0xff)*256);
		return retval - checksum;
	}

	static public int VerifyChecksum(byte payload[], int offset)
	{
		// Rejects an offset that leaves fewer than 4 bytes for the header; the later checks match
		// the one-argument form, shifted by offset.
		if(offset < 0 || offset > payload.length - 4)
			return -1;
		
		int payload_len = (payload[2+offset]&0xff) + (payload[3+offset]&0xff) * 256 + 4;
		if(payload_len < 0)
			return -1;
		
		if(payload_len + 3 > payload.length - offset)
			return -1;
		
		int retval = CalcCheckSum(payload, payload_len, offset);
		int checksum = (payload[payload_len + 1 + offset]&0xff)+((payload[payload_len + 2 + offset]&0xff)*256);
		return retval - checksum;
	}
	
	/**
	 * (payload 들어오는데이터 
	 * @param sequence
	 * @param payload_len
	 * @param payload
	 * @return
	 */
	static public byte[] MakePayload(byte type, byte sequence, int payload_len, byte[] payload)
	{		
		// Rounds up to a multiple of 64 with room for the header, the data, the zero byte and the
		// checksum; e.g. payload_len 10 gives (14 + 67) / 64 * 64 = 64, and payload_len 57 gives
		// 128.
		byte szBuffer[] = new byte[((payload_len + 4) + 64 + 3)/64*64];
		Arrays.fill(szBuffer, (byte)0x00);
		
		szBuffer[0] = type;
		
		szBuffer[1] = sequence;
		// Only the low 16 bits of payload_len are stored, and payload must hold payload_len bytes
		// or arraycopy throws.
		szBuffer[2] = (byte)(payload_len&0xff);
		szBuffer[3] = (byte)((payload_len>>8)&0xff);
		System.arraycopy(payload, 0, szBuffer, 4, payload_len);
		int checksum = CalcCheckSum(szBuffer, payload_len + 4);
		// Zero spacer; VerifyChecksum skips it and reads the checksum from the two bytes after it.
		szBuffer[payload_len + 4] = 0;
		szBuffer[payload_len + 5] = (byte)(checksum&0xff);
		szBuffer[payload_len + 6] = (byte)((checksum>>8)&0xff);
		return szBuffer;		
	}
	
	static public byte[] MakeServiceFlag(byte data_type, byte data) 
	{
		// Returns a new block with header 00 01 00 00 and one slot holding two different markers
		// and two different values, which is the pattern ParseServiceFlag reports. For example,
		// type 0x21 with data 5 puts 0x59, 6, 0x4E, 5 into bytes 4 to 7, and any other type leaves
		// every slot zero.
		byte szBuffer[] = new byte[64];
		Arrays.fill(szBuffer, (byte)0x00);
		
		szBuffer[0] = 0x00;
		szBuffer[1] = 0x01;
		szBuffer[2] = 0x00;
		szBuffer[3] = 0x00;
		
		switch(data_type)
		{
		case 0x21:
			szBuffer[4] = 0x59;
			// (byte)(data + 1) wraps 0xFF to 0x00, so the two values always differ.
			szBuffer[5] = (byte)(data + 0x01);
			szBuffer[6] = 0x4E;
			szBuffer[7] = data;
			break;
		case 0x31:
			szBuffer[8] = 0x59;
			szBuffer[9] = data;
			szBuffer[10] = 0x4E;
			szBuffer[11] = (byte)(data + 0x01);
			break;
		}
		
		return szBuffer;
	}

	static public byte[] UpdateServiceFlag(byte data_type, byte data, byte in_data[]) 
	{
		byte szBuffer[] = new byte[64];
		Arrays.fill(szBuffer, (byte)0x00);
		
		// The caller's block is reused only when byte 0 is 0, byte 1 is 1 to 4 and bytes 2 and 3
		// are 0; otherwise the block starts zeroed. At most 64 bytes are copied, and a non-null
		// in_data shorter than 4 bytes can throw here.
		if(in_data != null)
		{
			if(in_data[0] == 0x00)
			{
				if(((in_data[1]==1) ||
					(in_data[1]==2) ||
					(in_data[1]==3) ||
					(in_data[1]==4)) && in_data[2] == 0x00 && in_data[3] == 0x00)
				{
					if(in_data.length > 64)
					{
						System.arraycopy(in_data,  0,  szBuffer, 0, 64);
					}
					else
					{
						System.arraycopy(in_data,  0,  szBuffer, 0, in_data.length);
					}
				}
			}			
		}
		
		int marker;
		
		szBuffer[0] = 0x00;
		szBuffer[1] = 0x03;
		szBuffer[2] = 0x00;
		szBuffer[3] = 0x00;
		
		// Slots: 0x21 bytes 4-7, 0x31 8-11, 0x22/0xa1 12-15, 0x41 16-19, 0x42/0xc2 20-23,
		// 0x60/0x80 24-27, 0x70/0x50 28-31, 0x43 32-35; other types change only the header.
		switch(data_type)
		{
		case 0x21:
			szBuffer[4] = 0x59;
			szBuffer[5] = (byte)(data + 0x01);
			szBuffer[6] = 0x4E;
			szBuffer[7] = data;
			
			break;
		case 0x22:
			szBuffer[12] = 0x4E;
			szBuffer[13] = (byte)(data + 0x01);
			szBuffer[14] = 0x59;
			szBuffer[15] = data;
			break;
		case 0x31:
			// Keeps the existing marker, or uses 0x4E when the byte holds neither marker, and
			// copies it to the second position. Both values are then set to data. ParseServiceFlag
			// therefore stops returning 49 for this slot and records 4145 instead, and the 0x60,
			// 0x50, 0xa1 and 0xc2 cases repeat this pattern on their own slots.
			marker = szBuffer[8];
			if(marker == 0x4E)
			{
				szBuffer[10] = 0x4E;
			}
			else if(marker == 0x59)
			{
				szBuffer[10] = 0x59;
			}
			else
			{
				szBuffer[10] = 0x4E;
				szBuffer[8] = 0x4E;
			}

			szBuffer[11] = data;
			szBuffer[9] = data;
			break;
		case 0x41:
			szBuffer[16] = 0x59;
			szBuffer[17] = (byte)(data + 0x01);
			szBuffer[18] = 0x4E;
			szBuffer[19] = data;
			break;
		case 0x42:
			szBuffer[20] = 0x59;
			szBuffer[21] = (byte)(data + 0x01);
			szBuffer[22] = 0x4E;
			szBuffer[23] = data;
			break;
		case 0x43:
			szBuffer[32] = 0x59;
			szBuffer[33] = (byte)(data + 0x01);
			szBuffer[34] = 0x4E;
			szBuffer[35] = data;
			break;
		case 0x60:
			marker = szBuffer[24];
			
			if(marker == 0x4E)
				szBuffer[26] = 0x4E;
			else if(marker == 0x59)
				szBuffer[26] = 0x59;
			else
			{
				szBuffer[26] = 0x4E;
				szBuffer[24] = 0x4E;
			}		
			szBuffer[27] = data;
			szBuffer[25] = data;
			break;
		case 0x70:
			szBuffer[28] = 0x59;
			szBuffer[29] = (byte)(data + 0x01);
			szBuffer[30] = 0x4E;
			szBuffer[31] = data;
			break;
		case 0x50:
			marker = szBuffer[28];
			
			if(marker == 0x4E)
				szBuffer[30] = 0x4E;
			else if(marker == 0x59)
				szBuffer[30] = 0x59;
			else
			{
				szBuffer[30] = 0x4E;
				szBuffer[28] = 0x4E;
			}		
			szBuffer[31] = data;
			szBuffer[29] = data;
			break;
		// The cast lets values above 0x7F serve as labels in a switch on a signed byte.
		case (byte)0x80:
			szBuffer[24] = 0x59;
			szBuffer[25] = (byte)(data + 0x01);
			szBuffer[26] = 0x4E;
			szBuffer[27] = data;
			break;
		case (byte)0xa1:
			marker = szBuffer[12];
			
			if(marker == 0x4E)
				szBuffer[14] = 0x4E;
			else if(marker == 0x59)
				szBuffer[14] = 0x59;
			else
			{
				szBuffer[14] = 0x4E;
				szBuffer[12] = 0x4E;
			}
		
			szBuffer[15] = data;
			szBuffer[13] = data;
			break;
		case (byte)0xc2:
			marker = szBuffer[20];
			
			if(marker == 0x4E)
				szBuffer[22] = 0x4E;
			else if(marker == 0x59)
				szBuffer[22] = 0x59;
			else
			{
				szBuffer[22] = 0x4E;
				szBuffer[20] = 0x4E;
			}
		
			szBuffer[23] = data;
			szBuffer[21] = data;
			break;}
		
		return szBuffer;
	}	
	
	static public String GetPayloadString(byte [] read_buf, int offset)
	{
		// -79 is byte 0xB1 read as signed; the 8 bytes after the 4-byte header are decoded as
		// UTF-16LE, giving 4 characters. Any other first byte gives null.
		if(read_buf[offset] == -79)
		{
			byte decode[] = new byte[8];
			System.arraycopy(read_buf, offset + 4, decode, 0, 8);
			return new String(decode, Charset.forName("UTF-16le"));
		}
		
		return null;
	}
	// Decode Strings.
	
	static public String Report2String(byte [] payload, int offset)
	{
		if(VerifyChecksum(payload, offset) != 0) 
			return "Invalid Format";
		
		// Guarantees that the four 32-bit fields at offset + 4 to offset + 19 exist.
		if(payload.length - offset < 20)
			return "Invalid Format";
		
		String retval;
		
		// Fields are read little-endian; a set top bit makes the value negative, and it is then
		// clamped to 0. TPH is printed in thousandths, so 12345 becomes "12.345 km".
		int tph = (payload[4 + offset]&0xff) + ((payload[5 + offset]&0xff)<< 8) + ((payload[6 + offset]&0xff)<< 16) + ((payload[7 + offset]&0xff)<< 24);
		if(tph < 0) tph = 0;
		retval = String.format("TPH : %d.%03d km \r\n", tph/1000, tph%1000);
		int operated = (payload[8 + offset]&0xff) + ((payload[9 + offset]&0xff)<< 8) + ((payload[10 + offset]&0xff)<< 16) + ((payload[11 + offset]&0xff)<< 24);
		if(operated < 0) operated = 0;	
		retval += "Cutter Operated : ";
		retval += String.valueOf(operated);
		retval += "\r\n";
		int error = (payload[12 + offset]&0xff) + ((payload[13 + offset]&0xff)<< 8) + ((payload[14 + offset]&0xff)<< 16) + ((payload[15 + offset]&0xff)<< 24);
		if(error < 0) error = 0;
		retval += "Cutter Error : ";
		retval += String.valueOf(error);
		retval += "\r\n";
		int onoff = (payload[16 + offset]&0xff) + ((payload[17 + offset]&0xff)<< 8) + ((payload[18 + offset]&0xff)<< 16) + ((payload[19 + offset]&0xff)<< 24);
		if(onoff < 0) onoff = 0;
		retval += "Power OnOff : ";
		retval += String.valueOf(onoff);
		retval += "\r\n";
		return retval;
	}

	static public byte[] SubBytes(byte read_buf[], int offset, int len)
	{
		// A len of 0 gives null rather than an empty array, and a negative len throws.
		if(len == 0)
			return null;
		
		byte retval[] = new byte[len];
		System.arraycopy(read_buf, offset, retval, 0, len);
		
		return retval;		
	}
	
	static public String SubBytestoString(byte read_buf[], int offset, int len)
	{
		String retval = "";
		if(len == 0)
			return retval;
		
		StringBuilder stringBuilder = new StringBuilder();
		// Two uppercase hex digits per byte with no separator; the formatter treats negative bytes
		// as unsigned, so {0x0A, 0xFF} gives "0AFF".
		for(int i = 0; i<len; i++)
		{
			stringBuilder.append(String.format("%02X", read_buf[offset + i]));			
		}		
		
		return stringBuilder.toString();
	}
	
	static public String ParseESCPOS(byte read_buf[], int offset, int len)
	{
		StringBuilder stringBuilder = new StringBuilder();
		
		boolean isesc = false;
		
		// A 0x1B byte drops itself and the one byte after it; if that byte is 0x40 (ESC @, the
		// ESC/POS initialize command), all text collected so far is discarded. Longer command
		// parameters stay in the text, and each kept byte is cast straight to a char.
		for(int i = 0; i<len; i++)
		{
			byte data = read_buf[offset + i];
			
			if(data == 0x1b)
			{
				isesc = true;				
			}
			else if(isesc)
			{
				if(data == 0x40)
				{
					stringBuilder = new StringBuilder();					
				}
				isesc = false;				
			}
			else
			{
				stringBuilder.append(String.valueOf((char)(data)));
			}
		}		
				
		return stringBuilder.toString();
	}
	
	static public byte[] ParseCouponData(byte read_buf[], int offset, int len)
	{
		// Unlike SubBytes, a len of 0 returns an empty array.
		byte retval[] = new byte[len];
		System.arraycopy(read_buf, offset, retval, 0, len);
		
		return retval;
	}
	
	static public String ParseCoupon(byte read_buf[], int offset, int len)
	{
		boolean is55 = false;
		StringBuilder stringBuilder = new StringBuilder();
		
		// The byte after each 0x55 is written as its signed decimal value; e.g. 0x55, 0x0C gives
		// the 0x55 character followed by "12", and 0x55, 0xF0 gives it followed by "-16".
		for(int i = 0; i<len; i++)
		{
			byte data = read_buf[offset + i];
			
			if(data == 0x55)
			{
				is55 = true;				
				stringBuilder.append(String.valueOf((char)(data)));				
			}
			else if(is55)
			{
				is55 = false;
				stringBuilder.append(String.valueOf(data));
			}
			else
			{
				stringBuilder.append(String.valueOf((char)(data)));				
			}
		}
		
		return stringBuilder.toString();
	}
	
	static public String ParseBluetoothInfo(byte read_buf[], int offset, int len)
	{
		boolean issymbol = false;
		
		StringBuilder stringBuilder = new StringBuilder();
		
		// A 0x3B byte is held back and written as ";" only before the next non-0x3B byte, so a run
		// of them collapses to one ";" and a trailing one is dropped.
		for(int i = 0; i<len; i++)
		{
			byte data = read_buf[offset + i];
			
			if(data == 0x3B)
			{
				issymbol = true;				
			}
			else if(issymbol)
			{
				issymbol = false;
				stringBuilder.append(";");
				stringBuilder.append(String.valueOf((char)(data)));
			}
			else
			{
				stringBuilder.append(String.valueOf((char)(data)));				
			}
		}
		
		return stringBuilder.toString();
	}
	
	static public int ParseServiceFlag(byte data[])
	{
		// Needs at least 32 bytes. Slots are checked in a fixed order, and each returned number
		// equals a type code from UpdateServiceFlag (49 is 0x31, 80 is 0x50). Fallback cases only
		// set retval and keep scanning, and a later fallback replaces an earlier one.
		int retval = 0;
		
		if(data[8] == 0x59 || data[8] == 0x4E)
		{
			if(data[10] == 0x59 || data[10] == 0x4E)
			{
				if(data[8] != data[10])
				{
					if(data[9] != data[11])
					{
						return 49;
					}
				}
				else if(data[9] == data[11])
				{
					// Matching markers and values, as UpdateServiceFlag leaves for type 0x31,
					// record 4145 (0x1031) while later slots can still return.
					retval = 4145;
				}
			}
		}
		
		if(data[4] == 0x59 || data[4] == 0x4E)
		{
			if(data[6] == 0x59 || data[6] == 0x4E)
			{
				if(data[4] != data[6])
				{
					if(data[5] != data[7])
					{
						return 0x21;
					}
				}
			}
		}

		if(data[12] == 0x59 || data[12] == 0x4E)
		{
			if(data[14] == 0x59 || data[14] == 0x4E)
			{
				if(data[12] != data[14])
				{
					// The gap is taken modulo 256, so the slot counts only when the second value
					// is 0 to 3 above the first; 5 then 7 gives 2, but 7 then 5 gives 254.
					int diff = data[15] - data[13];
					diff &=0xff;
					if(diff < 4)
						return 0x22;
				}
			}
		}
		
		if(data[28] == 0x59 || data[28] == 0x4E)
		{
			if(data[30] == 0x59 || data[30] == 0x4E)
			{
				if(data[28] != data[30])
				{				
					if(data[29] != data[31])
					{
						// Bytes compare as signed, so a value of 0x80 or more counts as smaller
						// than 0x7F.
						if(data[29] < data[31])
							return 80;						
						else
							retval = 112;
					}
				}
			}
		}
	
		
		if(data[24] == 0x59 || data[24] == 0x4E)
		{
			if(data[26] == 0x59 || data[26] == 0x4E)
			{
				if(data[24] != data[26])
				{
					if(data[25] != data[27])
					{
						if(data[25] < data[27])
							return 96;
						else
							retval = 128;
					}
				}
			}
		}	
		
		if(data[16] == 0x59 || data[16] == 0x4E)
		{
			if(data[18] == 0x59 || data[18] == 0x4E)
			{
				if(data[16] != data[18])
				{
					if(data[17] != data[19])
					{
						return 65;
					}
				}
			}
		}
		
		if(data[20] == 0x59 || data[20] == 0x4E)
		{
			if(data[22] == 0x59 || data[22] == 0x4E)
			{
				if(data[20] != data[22])
				{
					int diff = data[23] - data[21];
					diff &=0xff;
					if(diff < 4)
						return 66;
				}
			}
		}
		
		return retval;
		
	}
	
	static public int GetPayloadAddress(int data_type)
	{
		int address = 0;
		
		// 0x21 and 0x22 share address 1; unlisted codes such as 0x70, 0x80, 0xa1 and 0xc2 map to
		// 4.
		switch(data_type)
		{
		case 0x21:
		case 0x22:
			address = 1;
			break;
		case 0x31:
			address = 2;
			break;
		case 0x41:
			address = 5;
			break;
		case 0x42:
			address = 8;
			break;
		case 0x43:
			address = 7;
			break;
		case 0x60:
			address = 10;
			break;
		case 0x50:
			address = 55;
			break;
		default:
			address = 4;
			break;
		}	
		
		return address;
		
	}
}
