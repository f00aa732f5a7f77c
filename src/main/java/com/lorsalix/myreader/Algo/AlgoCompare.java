/*
 * Static byte-array checks: whether every byte equals one value, whether two arrays are equal, and
 * an ordering that puts shorter arrays first and only then compares byte by byte.
 */
package com.lorsalix.myreader.Algo;

import java.util.Arrays;

public class AlgoCompare
{
	public static boolean isBytesAllMatch(byte[] bytes,byte ch){
		// A null or empty array gives false, so it never counts as all matching.
		if(bytes==null||bytes.length<=0)
			return false;
		for(int i=0;i<bytes.length;i++)
			if(bytes[i]!=ch)
				return false;		
		return true;		
	}
	
	public static boolean equalsBytes(byte[] bytes1,byte[] bytes2){
		if(bytes1==bytes2)
			return true;
		if(bytes1.length!=bytes2.length)
			return false;
		return Arrays.equals(bytes1, bytes2);
	}
	
	/**
	 * Bytes compare as signed values, so 0x80 (-128) sorts before 0x01.
	 */
	public static int compareBytes(byte[] bytes1,byte[] bytes2){
		if(bytes1.length<bytes2.length)
			return -1;
		if(bytes1.length>bytes2.length)
			return 1;		
		for(int i=0;i<bytes1.length;i++){
			if(bytes1[i]<bytes2[i])
				return -1;			
			if(bytes1[i]>bytes2[i])
				return 1;			
		}		
		return 0;		
	}

}
