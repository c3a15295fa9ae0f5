package Library;

import java.util.Date;

/**
 * Static date helpers.
 */
public class Dates
{
	/*
	 * Fecha en milisegundos.
	 * @param vldatDate  Fecha
	 * @param return Milisegundos desde el 1 de enero de 1970
	 */
	public static long SYSDATETOLONG(Date vldatDate)
	{
		return vldatDate.getTime();
	}

	/*
	 * Fecha de unos milisegundos.
	 * @param vllngMillis  Milisegundos desde el 1 de enero de 1970
	 * @param return Fecha
	 */
	public static Date SYSLONGTODATE(long vllngMillis)
	{
		return new Date(vllngMillis);
	}
}
