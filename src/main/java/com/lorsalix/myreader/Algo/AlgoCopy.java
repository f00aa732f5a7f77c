/*
 * Bounds-checked copying between byte arrays plus resizing, in which a mismatched length yields a
 * new array holding the common prefix.
 */
package com.lorsalix.myreader.Algo;

public class AlgoCopy
{
	public static boolean copyBytes(byte[] bytesDst,int nOffsetDst, byte[] bytesSrc, int nOffsetSrc, int nSize)
	{
		// Ranges that run past either array, a null array or a negative offset return false before
		// anything is copied.
		if( bytesDst==null || nOffsetDst < 0 || nOffsetDst+nSize > bytesDst.length
		 || bytesSrc==null || nOffsetSrc < 0 || nOffsetSrc+nSize > bytesSrc.length )
			return false;
		
		System.arraycopy( bytesSrc, nOffsetSrc, bytesDst, nOffsetDst, nSize );
		return true;
	}
	
	public static boolean copyBytes( byte[] bytesDst, byte[] bytesSrc, int nSize )
	{
		return copyBytes( bytesDst,0, bytesSrc,0, nSize );
	}
	
	public static byte[] resizeBytes(byte[] bytes,int nSize)
	{
		// The same array is returned when its length already fits, so the caller may get back the
		// input itself instead of a copy.
		if ( bytes != null && bytes.length == nSize ) return bytes;
		byte[] ret = new byte[nSize];
		if ( bytes != null )
		{
			// Growing 4 bytes to 6 keeps all 4 and leaves 2 zeros; shrinking keeps only the first
			// nSize bytes.
			copyBytes( ret, bytes, Math.min(bytes.length,nSize) );
		}
		return ret;
	}
}
