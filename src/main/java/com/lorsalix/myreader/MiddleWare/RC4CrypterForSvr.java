/*
 * RC4-style stream cipher. SetKey runs the key schedule into m_pMidKey, and Reset copies that into
 * m_pMidKeyDuplicate. Update then permutes the copy while XORing each source byte with a keystream
 * byte. A key must be set before Update.
 */
package com.lorsalix.myreader.MiddleWare;

public class RC4CrypterForSvr {
	
	private final int MAGIC_LENGTH = 256;
	private char m_pMidKey[];
	private char m_pMidKeyDuplicate[];
	private boolean m_bHaveSetKey;
	
	public RC4CrypterForSvr(){
		m_pMidKey = new char[MAGIC_LENGTH];
		m_pMidKeyDuplicate = new char[MAGIC_LENGTH];
		m_bHaveSetKey = false;
	}
	
	/**
	 * Key bytes are masked with 0xFF so they count as 0..255, and k cycles through them. An empty
	 * key throws on pKey[0].
	 */
	public void SetKey(byte pKey[]){
		int nKeyLength = pKey.length;
		int i = 0 ,j = 0,k = 0;
		for(i = 0;i < MAGIC_LENGTH;++i){
			m_pMidKey[i] = (char) (i%MAGIC_LENGTH);
		}
			
		for(i = 0,j=0;i < MAGIC_LENGTH;++i){
			j = ((pKey[k] & 0xFF) + m_pMidKey[i] + j)%MAGIC_LENGTH;
			char temp = m_pMidKey[i];
			m_pMidKey[i] = m_pMidKey[j];
			m_pMidKey[j] = temp;
			k = (k + 1)%nKeyLength;
		}
		m_bHaveSetKey = true;
		Reset();
	}
    
	public void SetKey(char pKey[]){
		int nKeyLength = pKey.length;
		int i = 0 ,j = 0,k = 0;
		for(i = 0;i < MAGIC_LENGTH;++i){
			m_pMidKey[i] = (char) (i%MAGIC_LENGTH);
		}		
		for(i = 0,j=0;i < MAGIC_LENGTH;++i){
			// The full char value is added, and the modulo keeps j within 0..255.
			j = (pKey[k] + m_pMidKey[i] + j)%MAGIC_LENGTH;
			char temp = m_pMidKey[i];
			m_pMidKey[i] = m_pMidKey[j];
			m_pMidKey[j] = temp;
			k = (k + 1)%nKeyLength;
		}
		m_bHaveSetKey = true;
		Reset();		
	}
	
	public boolean IsSetKey(){
		return m_bHaveSetKey;	
	}
	
	/**
	 * Returns false and leaves the working state untouched when no key is set.
	 */
	public boolean Reset(){
		if(m_bHaveSetKey){
		    System.arraycopy(m_pMidKey, 0, m_pMidKeyDuplicate, 0, MAGIC_LENGTH);
		    return true;
		}
		return false;
	}
	
	/**
	 * nSize must not exceed either array's length. pSrc and pDst may be the same array, since each
	 * byte is read before it is written.
	 */
	public void Update(byte pSrc[],byte pDst[],int nSize)throws Exception{
		
	    if (pSrc == null) throw new Exception("invalid params");
	    if (pDst == null) throw new Exception("invalid params");
	    if (nSize  <= 0)  throw new Exception("invalid params");
	    int i,j,t,n;
	    for(n = i = j = 0;n < nSize;n++){
	      i=(i+1)% MAGIC_LENGTH;
	      j=(m_pMidKeyDuplicate[i] + j)% MAGIC_LENGTH;
	      
	      char temp = m_pMidKeyDuplicate[i];
	      m_pMidKeyDuplicate[i] = m_pMidKeyDuplicate[j];
	      m_pMidKeyDuplicate[j] = temp;
	      
	      t=(m_pMidKeyDuplicate[i] + m_pMidKeyDuplicate[j])% MAGIC_LENGTH;
	      pDst[n] = (byte) ((pSrc[n]&0xFF) ^ m_pMidKeyDuplicate[t]);
	    }
	}	
}
