/*
 * Stores a non-negative number as 31 bits, with bit i worth hexArr[i] = 2^i and pos marking the
 * highest set bit, or -1 for zero. Assign fills bits greedily from the top, GetNumber sums the
 * bits up to pos, and Copy copies bits up to another value's pos and clears the bits above; Code's
 * polynomial routines edit boolArr and pos directly.
 */
package meltetra.crypto;

final class Tbinary
{
	
	/*ВНИМАНИЕ: все исходные данные записываем
	 только в виде char, в противном случае неизвестно
	 в каком формате записаны данные, что влечет ошибку!*/
    private final static byte hexCount = 31;
    private static long[] hexArr = new long[31]; //для маленьких чисел
    //Генератор массивов
    static
    {
    	hexArr[0] = 1;
    	
    	for (byte i = 1; i < hexCount; i++)
    		hexArr[i] = hexArr[i-1] << 1;
    };
   
    boolean[] boolArr = new boolean[hexCount];
    int pos; //Позиция
    
    final void SetNull(int start)
    {
    	if (start < hexCount)
    	{
    		for (int i = start; i < hexCount; i++)
    			this.boolArr[i] = false;
    			
    		pos = start - 1;
    	};
    	
    };
        
    Tbinary(long Value)
    {
    	if (Value > 0) 
    		Assign(Value);
    	else
    		SetNull(0);
    };
    
    final void Assign(long Value)
    {
    	long l_num = Value;
    	
    	SetNull(0);
    	
    	for (byte i = (byte) (hexCount - 1); i >= 0; i--)
    	{
    		if (hexArr[i] <= l_num)
    		{
    			boolArr[i] = true;
    			
    			// The loop runs downward, so the first bit set, while l_num still equals Value, is
    			// the highest: Assign(5) sets bit 2 with pos 2, then sets bit 0 and stops.
    			if (l_num == Value) this.pos = i;
    			
    			if (hexArr[i] != l_num)
    				l_num -= hexArr[i];
    			else
    				break;
    			
    		};
    	};
    	    	
    }; 

    final long GetNumber()
    {
    	long res = 0;
    	
    	for (byte i = 0; i <= pos; i++)
    	{
    		if (this.boolArr[i])
    			res += hexArr[i];
    	};    	
    	
    	return res;
    }; 

    final void Copy(Tbinary copyBin)
    {
    	for (byte i = 0; i <= copyBin.pos; i++)    	
    		this.boolArr[i] = copyBin.boolArr[i];
    	
    	this.SetNull(copyBin.pos + 1);
    	
    };

};
