package meltetra.crypto;

public final class Utl
{	
	private Utl()
	{};
	
	//Вспомогательные функции для кодирования паролей
	public final static String ParseCharToHex(char[] chArr)
	{
	    String st = "";
	    
	    for (int i = 0; i < chArr.length; i++)
	    {
	        String sTemp = Integer.toHexString(chArr[i]);
	        switch(sTemp.length())
	        {
	        	case 1:	        	
	        		st += "000" + sTemp;          
	        		break;
	        	case 2:
	        		st += "00" + sTemp;        		
	        		break;
	        	case 3:
	        		st += "0" + sTemp;        		
	        		break;
	        	default:
	        		st+=sTemp;      		
	        		break;	        			
	        };
	    };
	    return st;
	};
	
	public final static char[] ParseHexToChar(String st)
	{	    
	    char[] chArr = new char[st.length()>>>2];
	    
	    for (int i = 0; i < chArr.length; i++)	    		    	
	        chArr[i] = (char) Integer.parseInt(st.substring(i<<2, (i<<2)+4), 16);	    	 
	    
	    return chArr;
	};
	
	//Функция для кодирования пароля ключом
	public final static String CodePswd(char[] pswd, char[] key)
	{
	    String st = ""; //Итоговое значение пароля
	    int iTemp = 0; //Промежуточное значение
	    
	    //Проходимся по ключу, генерируя поток
	    for (int i = 1; i < key.length; i++)
	        iTemp += ((((key[i-1] << 3) + key[i] + iTemp)) % 256);

	    for (int i = 0; i < key.length; i++)
	    {
	        iTemp = (iTemp + (key[i] << 4)) % 256;
	        key[i] = (char) ((((key[i] ^ iTemp) % 256 << 8) + iTemp) % 256);	        
	    };

	    for (int i = 0; i < pswd.length; i++)
	    {
	        String sTemp = Integer.toHexString(pswd[i] ^ key[i % key.length]);
	        
	        if (sTemp.length() == 1) //если код с первым нулем
	            st += "0" + sTemp; //добавляем ноль
	        else  //в противном случае
	            st += sTemp;  //добавляем как обычно
	    };
	    return st;
	};
	    
	//Функция для декодирования пароля       
	public final static String DecodePswd(String pswd,  char[] key)
	{
	    char[] pswdChar = new char[pswd.length() >>> 1]; //массив пароля в виде char
	    int iTemp = 0; //Промежуточное значение

	    //Здесь лежит поток данных
	    for (int i = 0; i < pswdChar.length; i++)	    	
	        pswdChar[i] = (char) Integer.parseInt(pswd.substring(i<<1, (i<<1)+2), 16);

	    //Проходимся по ключу, генерируя поток
	    for (int i = 1; i < key.length; i++)	    
	        iTemp += (((key[i-1] << 3) + key[i] + iTemp)) % 256;

	    for (int i = 0; i < key.length; i++)
	    {
	        iTemp = (iTemp + (key[i] << 4)) % 256;
	        key[i] = (char) ((((key[i] ^ iTemp) % 256 << 8) + iTemp) % 256);		        
	    };

	    for (int i = 0; i < pswdChar.length; i++)	    
	    	pswdChar[i] ^= key[i % key.length];
	    
	    return String.valueOf(pswdChar);
	        
	};
	
};
