/*
 * Converts primitives and char arrays to and from little-endian bytes at a given offset, and
 * converts byte arrays to and from hexadecimal text. Every typed method takes nSize as the room
 * the caller says is left from nOffset and throws CEDataConvertException when that is less than
 * the value's width. The wider methods check nSize but not the real array length, so a wrong nSize
 * surfaces as an index exception instead. Float, double and char reuse the int, long and short
 * paths through their bit patterns. The hex pair bytes2string and string2bytes both put the low
 * nibble first, so each one reverses the other.
 */
package com.lorsalix.myreader.Algo;

import android.text.TextUtils;

public class AlgoConv
{
	/**
	 * Thrown by the typed converters when nSize is below the width they need; the no-argument form
	 * carries no message.
	 */
	public static class CEDataConvertException extends Exception
	{
		private static final long serialVersionUID = -6239183956155318411L;
		public CEDataConvertException(){
			
		}
		public CEDataConvertException(String strMessage){
			super(strMessage);
		}		
	}
	
	public static void boolean2bytes(boolean b, byte[] bytes, int nOffset, int nSize)
		throws CEDataConvertException
	{
		if ( nSize < 1 )
			throw new CEDataConvertException();
		
		// True is stored as 1 and false as 0.
		bytes[nOffset+0] = (byte) ( b ? 1 : 0 );
	}
	
	public static void byte2bytes(byte bt,byte[] bytes,int nOffset,int nSize)
		throws CEDataConvertException
	{
		if ( nSize < 1 )
			throw new CEDataConvertException();
		
		bytes[nOffset+0] = bt;
	}
	
	public static void short2bytes(short s,byte[] bytes,int nOffset,int nSize)
		throws CEDataConvertException
	{
		if ( nSize < 2 )
			throw new CEDataConvertException();
		
		// Least significant byte first: 0x1234 is written as 0x34 then 0x12.
		bytes[nOffset+0] = (byte) (s >> 0 & 0xff );
		bytes[nOffset+1] = (byte) (s >> 8 & 0xff );
	}
	
	public static void int2bytes(int n,byte[] bytes,int nOffset,int nSize)
		throws CEDataConvertException
	{
		if ( nSize < 4 )
			throw new CEDataConvertException();
		
		// The shifts write the low byte at nOffset, so 0x01020304 becomes 04 03 02 01.
		bytes[nOffset+0] = (byte) (n >>  0 & 0xff );
		bytes[nOffset+1] = (byte) (n >>  8 & 0xff );
		bytes[nOffset+2] = (byte) (n >> 16 & 0xff );
		bytes[nOffset+3] = (byte) (n >> 24 & 0xff );
	}
	
	public static void long2bytes(long l,byte[] bytes,int nOffset,int nSize)
			throws CEDataConvertException
		{
			if ( nSize < 8 )
				throw new CEDataConvertException();
			
			bytes[nOffset+0] = (byte) (l >>  0 & 0xff );
			bytes[nOffset+1] = (byte) (l >>  8 & 0xff );
			bytes[nOffset+2] = (byte) (l >> 16 & 0xff );
			bytes[nOffset+3] = (byte) (l >> 24 & 0xff );
			
			bytes[nOffset+4] = (byte) (l >> 32 & 0xff );
			bytes[nOffset+5] = (byte) (l >> 40 & 0xff );
			bytes[nOffset+6] = (byte) (l >> 48 & 0xff );
			bytes[nOffset+7] = (byte) (l >> 56 & 0xff );
		}
	
	public static void float2bytes(float f,byte[] bytes,int nOffset,int nSize)
			throws CEDataConvertException
	{
		if(nSize < 4)
			throw new CEDataConvertException();
		
		// The IEEE bit pattern goes through int2bytes, so the float is laid out exactly like an
		// int.
		int n=Float.floatToIntBits(f); 
		int2bytes(n,bytes,nOffset,nSize);
	}
	
	public static void double2bytes(double d,byte[] bytes,int nOffset,int nSize)
			throws CEDataConvertException
	{
		if(nSize < 8)
			throw new CEDataConvertException();
		
		// The bit pattern goes through long2bytes, giving eight little-endian bytes.
		long l=Double.doubleToLongBits(d); 
		long2bytes(l,bytes,nOffset,nSize);		
	}
	
	public static void char2bytes(char c,byte[] bytes,int nOffset,int nSize)
			throws CEDataConvertException
	{
		if(nSize < 2)
			throw new CEDataConvertException();
		
		// The char's 16 bits are written as a short, two bytes with the low byte first.
		short2bytes((short)c,bytes,nOffset,nSize);		
	}
	
	public static void chars2bytes(char[] chars,int nCharsOffset,int nCharsSize,byte[] bytes,int nOffset,int nSize)
			throws CEDataConvertException
	{
		// Each char needs two bytes, so 3 chars need nSize of at least 6.
		if(nSize < nCharsSize*2)
			throw new CEDataConvertException();
		
		for(int i=0;i<nCharsSize;i++)
			char2bytes(chars[nCharsOffset+i],bytes,nOffset+i*2,nSize-i*2);		
	}

	public static boolean bytes2boolean(byte[] bytes,int nOffset,int nSize)
			throws CEDataConvertException
	{
		if ( nSize < 1 )
			throw new CEDataConvertException();
		
		// Any non-zero byte reads as true, not just 1.
		return bytes[nOffset+0] == 0 ? false : true;
	}
	
	public static byte bytes2byte(byte[] bytes,int nOffset,int nSize)
			throws CEDataConvertException
	{
		if(nSize < 1)
			throw new CEDataConvertException();
		return bytes[nOffset+0];		
	}
	
	public static short bytes2short(byte[] bytes,int nOffset,int nSize)
			throws CEDataConvertException
	{
		if ( nSize < 2 )
			throw new CEDataConvertException();
		
		// The masks undo sign extension when a byte is promoted to int; for bytes {0xFF, 0x01} the
		// result is 0x01FF, that is 511, not -1.
		return (short) ( ( bytes[nOffset+0] << 0 & 0x00ff  ) |
				         ( bytes[nOffset+1] << 8 & 0xff00  ) );
	}
	
	public static int bytes2int(byte[] bytes,int nOffset,int nSize)
			throws CEDataConvertException
	{
		if ( nSize < 4 )
			throw new CEDataConvertException();
		
		// Each byte is masked to its own 8-bit lane after shifting; without the masks a negative
		// byte such as 0xFF would sign-extend and set every higher bit.
		return (int) ( ( bytes[nOffset+0] <<  0 & 0x000000ff  ) |
				       ( bytes[nOffset+1] <<  8 & 0x0000ff00  ) |
				       ( bytes[nOffset+2] << 16 & 0x00ff0000  ) |
				       ( bytes[nOffset+3] << 24 & 0xff000000  ) );
	}
	
	public static long bytes2long(byte[] bytes,int nOffset,int nSize)
			throws CEDataConvertException
	{
		if(nSize < 8)
			throw new CEDataConvertException();
		
		// Each byte is cast to long before shifting, because an int shift by 32 or more would wrap
		// instead of reaching the upper lanes.
		return (long) ( ( (long)bytes[nOffset+0] <<  0 & 0x00000000000000ffL  ) |
				        ( (long)bytes[nOffset+1] <<  8 & 0x000000000000ff00L  ) |
				        ( (long)bytes[nOffset+2] << 16 & 0x0000000000ff0000L  ) |
				        ( (long)bytes[nOffset+3] << 24 & 0x00000000ff000000L  ) |
						( (long)bytes[nOffset+4] << 32 & 0x000000ff00000000L  ) |
				       	( (long)bytes[nOffset+5] << 40 & 0x0000ff0000000000L  ) |
				       	( (long)bytes[nOffset+6] << 48 & 0x00ff000000000000L  ) |
				        ( (long)bytes[nOffset+7] << 56 & 0xff00000000000000L  )    );
    }
	
	public static float bytes2float(byte[] bytes,int nOffset,int nSize)
			throws CEDataConvertException
	{
		if(nSize < 4)
			throw new CEDataConvertException();
		
		// Reads four little-endian bytes as an int and reinterprets them as IEEE float bits, the
		// reverse of float2bytes.
		int n=bytes2int(bytes,nOffset,nSize);
		return Float.intBitsToFloat(n);
        
	}
	
	public static double bytes2double(byte[] bytes,int nOffset,int nSize)
			throws CEDataConvertException
	{
		if(nSize < 8)
			throw new CEDataConvertException();
		
		long l=bytes2long(bytes,nOffset,nSize);
		return Double.longBitsToDouble(l);		
	}
	
	public static char bytes2char(byte[] bytes,int nOffset,int nSize)
			throws CEDataConvertException
	{
		if(nSize<2)
			throw new CEDataConvertException();
		
		// The short's 16 bits become the char unchanged, so 0xFFFF gives char 0xFFFF, not -1.
		return (char)bytes2short(bytes,nOffset,nSize);
	}
	
	public static boolean bytes2chars(byte[] bytes,int nOffset,int nSize,char[] chars,int nCharsOffset,int nCharsSize)
			throws CEDataConvertException
	{
		if(nSize < 2)
			throw new CEDataConvertException();
		
		// The char buffer must hold nSize/2 chars; 6 bytes need at least 3 free chars.
		if(nSize/2>nCharsSize)
			throw new CEDataConvertException();
		
		// Byte pair i and i+1 becomes char i/2 at nCharsOffset, so the loop runs once per two
		// bytes.
		for(int i=0;i<nSize;i+=2)
			chars[i/2+nCharsOffset]=bytes2char(bytes,nOffset+i,nSize-i);
		
		return true;		
	}
	
	// Hex text with the low nibble of each byte written first
	public static String bytes2string(byte[] bytes, int nOffset, int nSize)
	{
		// The text is ASCII, two characters per byte, so 3 bytes give 6 characters.
		byte[] buffer = new byte[nSize*2];
		for (int i=0;i<nSize;i++)
		{
			byte c[] = new byte[2];
			// Shifting the signed byte before masking still leaves 0 to 15 in each nibble; 0xA5
			// gives 5 and then 10.
			c[0] = (byte) ( bytes[nOffset+i] >> 0 & 0X0f );
			c[1] = (byte) ( bytes[nOffset+i] >> 4 & 0X0f );
			
			// Digits 0 to 9 map to '0' to '9' (48 onward) and 10 to 15 to uppercase 'A' to 'F' (65
			// onward), so 0xA5 is written as "5A".
			if(c[0]>=0&&c[0]<=9)
				c[0]=(byte)(c[0]+48);
			else
				c[0]=(byte)(c[0]-10+65);
			
			if(c[1]>=0&&c[1]<=9)
				c[1]=(byte)(c[1]+48);
			else
				c[1]=(byte)(c[1]-10+65);			
			
			buffer[i*2+0] = c[0];
			buffer[i*2+1] = c[1];
		}
		String ret = new String(buffer);
		return ret;
	}
	
	public static byte[] string2bytes(String str)
	{
		byte[] bytes = null;
		// Empty or null text and an odd length both return null, because every byte needs exactly
		// two characters.
		if ( TextUtils.isEmpty( str ) ) return bytes;
		if ( str.length() % 2 != 0 )    return bytes;
		
		bytes = new byte[str.length()/2];
		for (int i=0;i<str.length();i+=2)
		{
			char c[] = new char[2];
			c[0] = str.charAt(i+0);
			c[1] = str.charAt(i+1);	
			
			// Both cases of 'a' to 'f' are accepted; any other character stops the parse and
			// returns null.
			if(c[0]>='0'&&c[0]<='9')
				c[0]=(char)(c[0]-48);
			else if(c[0]>='A'&&c[0]<='F')
				c[0]=(char)(c[0]-65+10);
			else if(c[0]>='a'&&c[0]<='f')
				c[0]=(char)(c[0]-97+10);
			else
				return null;			
			
			if(c[1]>='0'&&c[1]<='9')
				c[1]=(char)(c[1]-48);
			else if(c[1]>='A'&&c[1]<='F')
				c[1]=(char)(c[1]-65+10);
			else if(c[1]>='a'&&c[1]<='f')
				c[1]=(char)(c[1]-97+10);
			else
				return null;
			
			byte t = 0;
			// The first character is the low nibble and the second the high one, matching
			// bytes2string, so "5A" becomes 0xA5.
			t  = (byte) ( c[0] << 0 & 0x0f );
			t |= (byte) ( c[1] << 4 & 0xf0 );
			
			bytes[i/2] = t;
		}
		
		return bytes;
	}
	
	public static boolean string2bytes(String str,byte[] bytes)
	{
		if ( TextUtils.isEmpty( str ) ) return false;
		if ( str.length() % 2 != 0 )    return false;
		if ( bytes == null )            return false;
		// The target must be exactly half the text length, so "5A01" needs a 2-byte array;
		// otherwise nothing is written and false is returned.
		if ( bytes.length != str.length()/2 ) return false;
		
		for (int i=0;i<str.length();i+=2)
		{
			char c[] = new char[2];
			c[0] = str.charAt(i+0);
			c[1] = str.charAt(i+1);	
			
			if(c[0]>='0'&&c[0]<='9')
				c[0]=(char)(c[0]-48);
			else if(c[0]>='A'&&c[0]<='F')
				c[0]=(char)(c[0]-65+10);
			else if(c[0]>='a'&&c[0]<='f')
				c[0]=(char)(c[0]-97+10);
			else
				return false;			
			
			if(c[1]>='0'&&c[1]<='9')
				c[1]=(char)(c[1]-48);
			else if(c[1]>='A'&&c[1]<='F')
				c[1]=(char)(c[1]-65+10);
			else if(c[1]>='a'&&c[1]<='f')
				c[1]=(char)(c[1]-97+10);
			else
				return false;
			
			byte t = 0;
			t  = (byte) ( c[0] << 0 & 0x0f );
			t |= (byte) ( c[1] << 4 & 0xf0 );
			
			bytes[i/2] = t;
		}
		
		return true;
	}

	/**
	 * Unlike bytes2string, this writes the high nibble first, so 0xA5 gives "A5".
	 */
	public static String bytes2HexString(byte[] src)  
    {   
        StringBuilder stringBuilder = new StringBuilder();
        
        if (src == null || src.length <= 0) 
        {   
            return "";   
        }   
        
        for (int i = 0; i < src.length; i++) 
        {
        	// Masking with 0xFF keeps toHexString from printing a negative byte as eight hex
        	// digits.
        	String strHex = Integer.toHexString(src[i] & 0xFF);   
            if ( strHex.length() == 1 ) 
            { 
            	// The int 0 is appended as the text "0", so a one-digit value such as 0x0B gives
            	// "0B".
            	stringBuilder.append( 0x00 );
            }    
            stringBuilder.append( strHex.toUpperCase() );
        }
        
        return stringBuilder.toString(); 
    }
}
