package Library;

import android.content.Context;

/**
 * Static helpers about the running package. Failures are logged and a plain value is returned.
 */
public class Systems
{
	private static final String TAG = "Systems";

	/*
	 * Versión del paquete (versionName del manifiesto).
	 * @param vlobjContext  Contexto de la aplicación
	 * @param return La versión, o "" si hay error
	 */
	public static String getVersionName(Context vlobjContext)
	{
		String lcstrResult = "";
		try
		{
			lcstrResult = vlobjContext.getPackageManager().getPackageInfo(vlobjContext.getPackageName(), 0).versionName;
		}
		catch(Exception er)
		{
			Files.ERROR(TAG, "getVersionName " + er.toString());
		}
		return lcstrResult;
	}
}
