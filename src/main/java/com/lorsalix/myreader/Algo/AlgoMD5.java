/*
 * Holds a 16-byte MD5 value that is built either by feeding typed values to a running digest or by
 * loading a stored result or hex text. Each update marks the result as stale, and getResult or
 * toString then finishes the digest into m_md5. Primitives are fed as little-endian bytes through
 * AlgoConv, so two sides hash the same value only if they write the same types in the same order.
 * Instances order and compare by their result bytes.
 */
package com.lorsalix.myreader.Algo;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Comparator;

public class AlgoMD5 implements Cloneable,Comparable<AlgoMD5>
{
	/**
	 * The current result; it stays all zero until a digest finishes or a value is loaded.
	 */
	private byte[]          m_md5  = new byte[16];
    MessageDigest           m_md;
    /**
     * True when update has fed data that is not yet copied into m_md5.
     */
    boolean                 m_bNeedSwap;
    
    static  public  ContentComparator   cmpor = new ContentComparator();
    /**
     * Reading getResult on both sides finishes any pending digest before the bytes are compared.
     */
    static  public class ContentComparator implements Comparator<AlgoMD5> {
		public int compare(AlgoMD5 lhs, AlgoMD5 rhs) {
			return AlgoCompare.compareBytes(lhs.getResult(), rhs.getResult());
		}
    }
    
    
    public AlgoMD5()
    {
        try {
			// If MD5 is unavailable the exception is swallowed and m_md stays null.
			m_md = MessageDigest.getInstance( "MD5" );
		} catch (NoSuchAlgorithmException e) {
		}

        m_bNeedSwap = false;
    }

    public boolean isValid()
    {
    	// An all-zero result counts as invalid, so a fresh or reset instance is not valid; this
    	// also finishes any pending digest.
    	return ! AlgoCompare.isBytesAllMatch( getResult(), (byte) 0 );
    }
    
    public void reset()
    {
    	Arrays.fill( m_md5, (byte)0 );
        // Clears the running digest as well as the stored bytes, so data fed before the reset is
        // dropped.
        m_md.reset();
        m_bNeedSwap = false;
    }
    
    public int length()
    {
    	return getLength();
    }
    
    public static int getLength()
    {
    	return 16;
    }

    public boolean setResult( byte[] bytes, int nOffset, int nSize )
    {
    	if ( bytes == null ) return false;
    	// Only exactly 16 bytes are accepted; the flag is cleared so a pending digest cannot
    	// overwrite the loaded value.
    	if ( nSize        != 16 ) return false;
    	if ( nOffset+nSize > bytes.length ) return false;

    	if ( AlgoCopy.copyBytes( m_md5, 0, bytes, nOffset, nSize ) )
    	{
    		m_bNeedSwap = false;
    		return true;
    	}
    	return false;
    }
    
    public byte[] getResult()
    {
    	if ( m_bNeedSwap )
    	{
    		// digest() also resets the MessageDigest, so updates after this call start a new hash
    		// instead of extending the old one.
    		swap();
    		m_bNeedSwap = false;
    	}
    	return m_md5;
    }

    public boolean update( byte[] bytes, int nOffset, int nSize)
    {
    	// Empty or out-of-range input is rejected without touching the digest or the flag.
    	if ( bytes == null || nOffset < 0 || nSize <= 0 || nOffset+nSize > bytes.length )
    		return false;
        m_md.update( bytes, nOffset, nSize );
    	// Only marks the result stale; the digest is not finished until the result is read.
    	m_bNeedSwap = true;
    	
        return true;
    }

    public boolean updateBoolean(boolean b)
    {
    	byte[] bytes = new byte[1];
    	try {
			AlgoConv.boolean2bytes( b, bytes, 0, bytes.length );
		} catch (Exception e) {
			return false;
		}
    	update( bytes, 0, bytes.length );
    	return true;
    }
    
    public boolean updateByte(byte bt)
    {
    	byte[] bytes = new byte[1];
    	try {
			AlgoConv.byte2bytes( bt, bytes, 0, bytes.length );
		} catch (Exception e) {
			return false;
		}
    	update( bytes, 0, bytes.length );
    	return true;
    }
    
    public boolean updateShort(short s)
    {
    	byte[] bytes = new byte[2];
    	try {
			AlgoConv.short2bytes( s, bytes, 0, bytes.length );
		} catch (Exception e) {
			return false;
		}
    	update( bytes, 0, bytes.length );
    	return true;
    }
    
    public boolean updateInt(int n)
    {
    	byte[] bytes = new byte[4];
    	try {
			AlgoConv.int2bytes( n, bytes, 0, bytes.length );
		} catch (Exception e) {
			return false;
		}
    	update( bytes, 0, bytes.length );
    	return true;    	
    }
    
    public boolean updateLong(long l)
    {
    	byte[] bytes = new byte[8];
    	try {
			AlgoConv.long2bytes(l, bytes, 0, bytes.length);
		} catch (Exception e) {
			return false;
		}
    	update(bytes, 0, bytes.length);
    	return true;
    }
    
    public boolean updateFloat(float f)
    {
    	byte[] bytes = new byte[4];
    	try {
    		AlgoConv.float2bytes(f, bytes, 0, bytes.length);
		} catch (Exception e) {
			return false;
		}
    	update( bytes, 0, bytes.length );
    	return true;
    } 
    
    public boolean updateDouble(double d)
    {
    	byte[] bytes = new byte[8];
    	try {
    		AlgoConv.double2bytes(d, bytes, 0, bytes.length);
		} catch (Exception e) {
			return false;
		}
    	update( bytes, 0, bytes.length );
    	return true;
    }
    
    public boolean updateChar(char c)
    {
    	byte[] bytes = new byte[2];
    	try {
    		AlgoConv.char2bytes( c, bytes, 0, bytes.length );
		} catch (Exception e) {
			return false;
		}
    	update( bytes, 0, bytes.length );
    	return true;
    }
    
    public boolean updateStringUTF8(String s)
    {
    	byte[] bytes = null;
    	if ( s == null ) return false;
		try {
			bytes = s.getBytes( "utf-8" );
			// The UTF-8 byte length is hashed first as two little-endian bytes, with the cast
			// keeping the low 16 bits, so "ab" then "c" hashes differently from "a" then "bc"; an
			// empty string feeds only this prefix.
			updateShort( (short)bytes.length );
			if ( bytes.length > 0 )
			{
				if ( ! update(bytes,0,bytes.length) )
					return false;
			}
		} catch (Exception e) {
			return false;
		}
    	return true;
    }
    
    public boolean fromString(String s)
    {
        // Clearing the flag keeps a pending digest from replacing the parsed bytes; the text is
        // read low nibble first, as in AlgoConv.string2bytes.
        m_bNeedSwap = false;
    	return AlgoConv.string2bytes( s, m_md5 );
    }
    
    @Override
	public String toString()
	{
    	if ( m_bNeedSwap )
    	{
    		swap();
    		m_bNeedSwap = false;
    	}
        // Gives 32 hex characters with the low nibble of each byte first.
        return AlgoConv.bytes2string(m_md5,0,m_md5.length);
	}
    
    @Override
    public AlgoMD5 clone()
    {
    	AlgoMD5 ret = null;
    	try {
    		ret = new AlgoMD5();
    		// Copies the result array and the running digest state, so the clone and the original
    		// can be updated on their own.
    		ret.m_md5       = this.m_md5.clone();
    		ret.m_md        = (MessageDigest) this.m_md.clone();
    		ret.m_bNeedSwap = this.m_bNeedSwap;
		} catch (Exception e) {}
    	return ret;
    }

    public int compareTo(AlgoMD5 md5)
    {
    	// Both results are always 16 bytes, so this is a signed byte-by-byte order.
    	return cmpor.compare( this, md5 );
    }
    
    // Finishes the pending digest and stores it as the current result
    private boolean swap()
    {
    	byte[] res = m_md.digest();
        return AlgoCopy.copyBytes( m_md5, res, m_md5.length );
    }
    
}
