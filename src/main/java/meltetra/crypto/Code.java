package meltetra.crypto;

public final class Code
{
	private Code()
	{} 
	
	//Прогоняем операцию умножения над двоичными полиномами битовыми операциями
	private static void BinMul(Tbinary binRes, Tbinary binMul1, Tbinary binMul2)
	{
		//Операция двоичного умножения	
		
		int k;		
				
		//Обнуляем результат
		binRes.SetNull(0);		
		
		//умножаем полиномы
		for (k = 0; k <= binMul2.pos; k++)
		{		
			if (binMul2.boolArr[k])
			{					
				for (byte i = 0; i <= binMul1.pos; i++)					
					binRes.boolArr[i + k] ^= binMul1.boolArr[i];
			};		
		};
		
		//Получаем позицию результата
		for (k = (byte) (binRes.boolArr.length - 1); k >= 0; k--)
		{
			if (binRes.boolArr[k])
			{
				binRes.pos = k;
				break;
			};
			
		};
		
		//Конец процедуры BinMul
		
	};	

	 	
	//Прогоняем операцию остатка от деления двоичных полиномов битовыми операциями
	private static void BinRest(Tbinary binRes, Tbinary binDiv1, Tbinary binDiv2)
	{
		//Операция двоичного остатка	X = X - int(X / Y) * Y
		
		int k;
		
		
		//Присваиваем результат делимому
		binRes.Copy(binDiv1);
		
		//Вычитаем
		while (binRes.pos > binDiv2.pos)
		{					
			k = binRes.pos;
			
			for (int i = binDiv2.pos; i >= 0; i--)
			{
				binRes.boolArr[k] ^= binDiv2.boolArr[i];
					
				if (!binRes.boolArr[k] && (binRes.pos == k))
					binRes.pos--;
					
				k--;
			};
			
			
		};
			
		//Полиномы могут иметь равную позицию, проверяем
		if (binRes.pos == binDiv2.pos)
		{				
			for (byte i = 0; i <= binDiv2.pos; i++)
				binRes.boolArr[i] ^= binDiv2.boolArr[i];
			
			binRes.pos--;
		};
		
		//Конец процедуры BinRest
		
	};
	
	
	//КОНЕЦ ПОЛИНОМИАЛЬНЫХ ОПЕРАЦИЙ
	
	public final static String Code(char[] pass, char[] mix)
	{		
		//Таблица полиномов, индексируемая по модулю 32: все 30 неприводимых
		//полиномов степени 8 над GF(2), затем первые два ещё раз
		int[] poly =
		{
			283, 285, 299, 301, 313, 319, 333, 351, 355, 357, 361, 369, 375, 379, 391, 395,
			397, 415, 419, 425, 433, 445, 451, 463, 471, 477, 487, 499, 501, 505, 283, 285
		};
		
		int len = pass.length;
		
		String res = "";				
		char[] shTemp = new char[len];
		char[] rand = new char[len];
		
		Tbinary[] poly256 = new Tbinary[len];
		Tbinary[] factor256 = new Tbinary[len];
		long lTemp = 0;
		
						
		for (byte i = 0; i < len; i++)
		{
			poly256[i] = new Tbinary(0);
			factor256[i] = new Tbinary(0);
			lTemp += pass[i];
		};
		
		lTemp %= 256;
		
		//Производим генерацию промежуточного 8-битного потока
		for (byte i = 0; i < len; i++)
		{
			rand[i] = (char) ((((pass[i] ^ lTemp ^ mix[i]) + mix[i]) % 256));
			lTemp += rand[i];
			
			//Выбираем полином и множитель для текущего символа
			shTemp[i] = (char) (poly[(rand[i] + (pass[i] << 1)) % 32]);
			poly256[i].Assign(shTemp[i]);
			factor256[i].Assign(((rand[i] + (mix[i] << 1)) % (shTemp[i] - 2)) + 2);             
		};
		
		
		//Теперь кодируем поток	
		//Создаем рабочие полиномы
		Tbinary binSrc = new Tbinary(0);
		Tbinary binTemp = new Tbinary(0);	
		
		for (byte i = 0; i < len; i++)
		{
			//Заносим очередной код
			binSrc.Assign(rand[i]);			
			
			//Умножаем на множитель
			BinMul(binTemp, binSrc, factor256[i]);
			
			//Получаем остаток от деления на полином						
			BinRest(binTemp, binTemp, poly256[i]);
			
			//Получаем код, для чего эксклюзивно-ограничиваем
			//код текущего байта с кодом промежуточного потока            			
			lTemp = rand[i] ^ binTemp.GetNumber();													  
			
			//Получаем код в виде String		
			res += "" + Integer.toHexString((int) (lTemp >>> 4)) + 
					Integer.toHexString((int) (lTemp & 15));         			    		
		};	
		
		//Возвращаем зашифрованный пароль
		return res;
	};
	
};
