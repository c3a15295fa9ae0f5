package Library;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Static text helpers. Failures are logged and never thrown: a plain value ("" or 0) is returned.
 */
public class Strings
{
	private static final String TAG = "Strings";

	/*
	 * Valor entero de un texto.
	 * @param vlstrText  Texto con el número
	 * @param return El número, o 0 si el texto no es un número
	 */
	public static int SYSVALINT32(String vlstrText)
	{
		int lcintResult = 0;
		try
		{
			lcintResult = Integer.parseInt(vlstrText);
		}
		catch(Exception er)
		{
			Files.ERROR(TAG, "SYSVALINT32 " + er.toString());
		}
		return lcintResult;
	}

	/*
	 * Campo de un texto separado por un separador.
	 * @param vlstrText  Texto con los campos
	 * @param vlstrSeparator  Separador de los campos
	 * @param vlintField  Número del campo, desde 1
	 * @param return El campo, o "" si no hay tantos campos
	 */
	public static String SYSSTRPARSE(String vlstrText, String vlstrSeparator, int vlintField)
	{
		String lcstrResult = "";
		try
		{
			int lcintStart = 0;
			for (int lcintField = 1; lcintField < vlintField && lcintStart >= 0; lcintField++)
			{
				lcintStart = vlstrText.indexOf(vlstrSeparator, lcintStart);
				if (lcintStart >= 0)
					lcintStart += vlstrSeparator.length();
			}
			if (lcintStart >= 0)
			{
				int lcintEnd = vlstrText.indexOf(vlstrSeparator, lcintStart);
				if (lcintEnd < 0)
					lcstrResult = vlstrText.substring(lcintStart);
				else
					lcstrResult = vlstrText.substring(lcintStart, lcintEnd);
			}
		}
		catch(Exception er)
		{
			Files.ERROR(TAG, "SYSSTRPARSE " + er.toString());
		}
		return lcstrResult;
	}

	/*
	 * Primeros caracteres de un texto.
	 * @param vlstrText  Texto
	 * @param vlintLength  Número de caracteres
	 * @param return Los primeros caracteres, o el texto entero si es más corto
	 */
	public static String SYSSTRLEFT(String vlstrText, int vlintLength)
	{
		String lcstrResult = "";
		try
		{
			lcstrResult = vlstrText.substring(0, Math.min(vlintLength, vlstrText.length()));
		}
		catch(Exception er)
		{
			Files.ERROR(TAG, "SYSSTRLEFT " + er.toString());
		}
		return lcstrResult;
	}

	/*
	 * Resto de un texto desde una posición.
	 * @param vlstrText  Texto
	 * @param vlintStart  Posición inicial, desde 0
	 * @param return El texto desde esa posición, o "" si está más allá del final
	 */
	public static String SYSSTRMID(String vlstrText, int vlintStart)
	{
		String lcstrResult = "";
		try
		{
			if (vlintStart < vlstrText.length())
				lcstrResult = vlstrText.substring(vlintStart);
		}
		catch(Exception er)
		{
			Files.ERROR(TAG, "SYSSTRMID " + er.toString());
		}
		return lcstrResult;
	}

	/*
	 * Dar formato a un número (DecimalFormat, idioma por defecto).
	 * @param vldblValue  Número
	 * @param vlstrPattern  Formato, por ejemplo "##0.000000"
	 * @param return El número con formato, o "" si hay error
	 */
	public static String SYSFORMAT(double vldblValue, String vlstrPattern)
	{
		String lcstrResult = "";
		try
		{
			lcstrResult = new DecimalFormat(vlstrPattern).format(vldblValue);
		}
		catch(Exception er)
		{
			Files.ERROR(TAG, "SYSFORMAT " + er.toString());
		}
		return lcstrResult;
	}

	/*
	 * Dar formato a una fecha (SimpleDateFormat).
	 * @param vldatValue  Fecha
	 * @param vlstrPattern  Formato, por ejemplo "yyyyMMddHHmmss"
	 * @param return La fecha con formato, o "" si hay error
	 */
	public static String SYSFORMAT(Date vldatValue, String vlstrPattern)
	{
		String lcstrResult = "";
		try
		{
			lcstrResult = new SimpleDateFormat(vlstrPattern).format(vldatValue);
		}
		catch(Exception er)
		{
			Files.ERROR(TAG, "SYSFORMAT " + er.toString());
		}
		return lcstrResult;
	}
}
