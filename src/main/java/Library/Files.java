package Library;

import android.graphics.Bitmap;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.RandomAccessFile;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

/**
 * Static file helpers. Failures are logged or swallowed and never thrown, so callers must rely on
 * the returned value.
 */
public class Files
{
	private static final String TAG = "FotoMultasGPS";
	/**
	 * Separator written between the fields of one listing entry (path, modification time, size);
	 * pvchrSep3 ends each entry. Both are chars 255 and 254 and are assumed not to appear in file
	 * names.
	 */
	private static char pvchrSep2 = (char)255;
	private static char pvchrSep3 = (char)254;

	public static char PathSeparator()
	{
		return File.separatorChar;
	}

	public static File GetExternalStorageDirectory()
	{
		return Environment.getExternalStorageDirectory();
	}

	
	/**
     * Comprobar los atributos de la SDCard.
     * @return El mensaje de error propio o "" si no hay errores.
     */
    public static String comprobarSDCard()
    {
        String lcstrAuxSDCardStatus = Environment.getExternalStorageState();
        String lcstrSalida = "";
        if(lcstrAuxSDCardStatus.equals(Environment.MEDIA_MOUNTED))
        {
            lcstrSalida ="";
        }

        else if(lcstrAuxSDCardStatus.equals(Environment.MEDIA_MOUNTED_READ_ONLY))
        {
            // Read-only still returns non-empty text, so an empty result means only MEDIA_MOUNTED
            // or a state not listed here.
            lcstrSalida ="Warning, la tarjeta SDCard sólo se puede leer.\nEsto no impedirá el buen funcionamiento de la aplicación de lectura";

        }
        else if(lcstrAuxSDCardStatus.equals(Environment.MEDIA_NOFS))
        {
            lcstrSalida ="Error, la tarjeta SDCard no se puede usar, no tiene un formato aceptado o no está correctamente formateada.";

        }
        else if(lcstrAuxSDCardStatus.equals(Environment.MEDIA_REMOVED))
        {
            lcstrSalida ="Error, la tarjeta SDCard no se encuentra, para utilizar el lector necesita insertar una tarjeta SD Card en el móvil.";

        }
        else if(lcstrAuxSDCardStatus.equals(Environment.MEDIA_SHARED))
        {
            lcstrSalida ="Error, la tarjeta SDCard no está montada porque se está utilizando conectada mediante USB. Desconectela y vuelva a intentarlo.";

        }
        else if(lcstrAuxSDCardStatus.equals(Environment.MEDIA_UNMOUNTABLE))
        {
            lcstrSalida ="Error, la tarjeta SDCard no puede montarse.\nEsto puede deberse a que se encuentra corrupta o dañada.";

        }
        else if(lcstrAuxSDCardStatus.equals(Environment.MEDIA_UNMOUNTED))
        {
            lcstrSalida ="Error, la tarjeta SDCard está presente en el móvil pero no está montada. Móntela antes de usar el programa.";

        }

        // States not listed, such as MEDIA_CHECKING, fall through and return "".
        return lcstrSalida;
    }

	/*
	 * Funcion que construye la ruta absoluta de un directorio o fichero
	 * @param vlstrDirPath  Path del directorio padre
	 * @param vlstrDirName  Nombre del directorio o fichero
	 * @param return Ruta absoluta, o "" si hay error
	 */
	public static String GetAbsolutePath(String vlstrDirPath, String vlstrDirName)
	{
		String lcstrPath = "";
		try
		{
			// A null parent makes File use the child alone. Any exception yields "" instead of a
			// path.
			File lcclsFile = new File(vlstrDirPath, vlstrDirName);
			lcstrPath = lcclsFile.getAbsolutePath();
		}
		catch (Exception e)
		{ }
		return lcstrPath;
	}

    /*
	 * Crear un directorio (y sus padres) si no existe
	 * @param vlstrDirPath  Path del directorio
	 * @param return Si se ha creado el directorio
	 */
    public static boolean DirectoryCreate(String vlstrDirPath)
    {
        boolean lcbooResult = false;
        try
        {
            File lcclsDirectoryRoot = new File(vlstrDirPath);
            if(!lcclsDirectoryRoot.exists())
            {
                // False is returned both when creation fails and when the path already exists, so
                // false alone does not mean an error.
                lcbooResult = lcclsDirectoryRoot.mkdirs();
                if(lcbooResult)
                    DEBUG("", "DirectoryCreated " + vlstrDirPath);

            }
        }
        catch(Exception er)
        {
            ERROR(TAG, "DirectoryCreate " + er.toString() + " [" + vlstrDirPath + "]");
        }
        return lcbooResult;
    }

    /*
     * Borrar un directorio
     * @param vlstrDirPath  Path del directorio
     * @param return Si se ha borrado el directorio
     */
    public static boolean DirectoryRemove(String vlstrDirPath)
    {
        boolean lcbooResult = false;
        try
        {
            File lcclsDirectoryRoot = new File(vlstrDirPath);
            if(lcclsDirectoryRoot.exists() && lcclsDirectoryRoot.canWrite())
            {
                // File.delete removes only an empty directory. A non-empty one returns false.
                lcbooResult = lcclsDirectoryRoot.delete();
                if(lcbooResult)
                    DEBUG("", "DirectoryRemoved " + vlstrDirPath);

            }
        }
        catch(Exception er)
        {
            ERROR(TAG, "DirectoryRemove " + er.toString() + " [" + vlstrDirPath + "]");
        }
        return lcbooResult;
    }

	
    /*
	 * Verificar si existe un fichero
	 * @param vlstrFilePath  Path del fichero
	 * @param return Existencia del fichero
	 */
	public static boolean FileExist(String vlstrFilePath)
	{
		boolean lcbooResult = false;
		try
		{
			File lcclsFile = new File(vlstrFilePath);
			lcbooResult = lcclsFile.exists();	
		}
		catch(Exception e)
		{ }
		return lcbooResult;
	}

    public static long FileLen(String vlstrFilePath)
    {
        long lclngLen = 0L;
        try
        {
            File lcclsFile = new File(vlstrFilePath);
            if(lcclsFile.exists() && lcclsFile.canRead())
                lclngLen = lcclsFile.length();
        }
        catch(Exception e)
        { }
        return lclngLen;
    }

	/*
	 * Conseguir la fecha de la última modificación de un fichero.
	 * @param vlstrFilePath  Path del fichero
	 * @param return Fecha de la última modificación del fichero
	 */
	public static Date FileModifiedGet(String vlstrFilePath)
	{
		// Epoch zero is returned when the file is missing, unreadable, or on error. It cannot be
		// told apart from a real timestamp of zero.
		Date lcdatMod = new Date(0);
		try
		{
			File lcclsFile = new File(vlstrFilePath);
			if(lcclsFile.exists() && lcclsFile.canRead())
				lcdatMod = new Date(lcclsFile.lastModified());

		}
		catch(Exception er)
		{
			ERROR(TAG, "FileModifiedGet " + er.toString());
		}
		return lcdatMod;
	}

    public static boolean FileModifiedSet(String vlstrFilePath, Date vldatLastModified)
	{
		boolean lcbooMod = false;
		try
		{
			File lcclsFile = new File(vlstrFilePath);
			if(lcclsFile.exists() && lcclsFile.canWrite())
				lcbooMod = lcclsFile.setLastModified(Dates.SYSDATETOLONG(vldatLastModified));
		}
		catch(Exception er)
		{
			ERROR(TAG, "FileModifiedSet " + er.toString());
		}
		return lcbooMod;
	}

    public static boolean FileMove(String vlstrSource, String vlstrTarget)
    {
        boolean lcbooResp = false;
        try
        {

            File lcclsFileSource = new File(vlstrSource);
            if(lcclsFileSource.exists())
            {
                File lcclsFileTarget = new File(vlstrTarget);
                if(lcclsFileTarget.exists())
                    lcclsFileTarget.delete();
                lcbooResp = lcclsFileSource.renameTo(lcclsFileTarget);
            }

        }
        catch(Exception er)
        {
            ERROR(TAG, "FileMove " + er.toString());
        }
        return lcbooResp;
    }

    public static boolean FileCopy(String vlstrSource, String vlstrTarget)
    {
        boolean lcbooResp = false;
        try
        {

            File lcclsFileSource = new File(vlstrSource);
            if(lcclsFileSource.exists() && lcclsFileSource.canRead())
            {
                FileInputStream lcclsFileInputStream = new FileInputStream(lcclsFileSource);
                File lcclsFileTarget = new File(vlstrTarget);
                // Opening the stream creates or truncates the target
                FileOutputStream lcclsFileOutput = new FileOutputStream(lcclsFileTarget);
                // This check runs after the stream has already created the target. When it fails,
                // an empty target is left behind and false is returned.
                if(lcclsFileTarget.canWrite())
                {
                    int lcintBytesRead;
                    byte[] lcbytBuffer=new byte[1024];
                    while ((lcintBytesRead=lcclsFileInputStream.read(lcbytBuffer))!=-1)
                        lcclsFileOutput.write(lcbytBuffer,0,lcintBytesRead);
                    lcbooResp = true;
                }
                lcclsFileInputStream.close();
                lcclsFileOutput.flush();
                lcclsFileOutput.close();
            }
        }
        catch(Exception er)
        {
            ERROR(TAG, "FileCopy " + er.toString());
        }
        return lcbooResp;
    }

	/*
	 * Escribir en un fichero un texto.
	 * @param vlstrFilePath  Path del fichero
	 * @param vlstrMsg  Texto a escribir en el fichero
	 */
	public static void FileWrite(String vlstrFilePath, String vlstrMsg)
	{
		try
		{
			File lcclsFile = new File(vlstrFilePath);
            // A bare file name has no parent. DirectoryCreate then catches and logs the failure,
            // and the write still goes ahead in the current directory.
            DirectoryCreate(lcclsFile.getParent());
            if(!lcclsFile.exists())
				lcclsFile.createNewFile();
			if(lcclsFile.canWrite())
			{
				FileOutputStream lcclsFileOutputStream = new FileOutputStream(lcclsFile);
				// Each char becomes exactly one byte. Chars outside ISO-8859-1 are written as '?'.
				// Opening the stream without append replaces the previous contents.
				lcclsFileOutputStream.write(vlstrMsg.getBytes("ISO-8859-1"));
				lcclsFileOutputStream.close();
			}
		}			
		catch(Exception er)
		{
			ERROR(TAG,"FileWrite " + er.toString());
		}
	}

    public static void FileImageWrite(String vlstrFilePath, final Bitmap.CompressFormat vlenuFormat,
                                      final int vlintCompress, final Bitmap vlimgBitMap)
    {
        try
        {
            File lcclsFile = new File(vlstrFilePath);
            DirectoryCreate(lcclsFile.getParent());
            if (lcclsFile.exists())
                lcclsFile.delete();
            if (!lcclsFile.exists())
                lcclsFile.createNewFile();
            if(lcclsFile.canWrite())
            {
                FileOutputStream lcclsFileOutputStream = new FileOutputStream(lcclsFile);
                // Quality ranges from 0 to 100. Lossless formats such as PNG ignore it.
                vlimgBitMap.compress(vlenuFormat, vlintCompress,
                        lcclsFileOutputStream);
                lcclsFileOutputStream.flush();
                lcclsFileOutputStream.close();
            }
        }
        catch(Exception er)
        {
            ERROR(TAG,"FileWrite " + er.toString());
        }
    }	
	
	/*
	 * Escribir en un fichero un texto.
	 * @param vlstrFilePath  Path del fichero
	 * @param vllngPos  Posición de escritura (-1 añade al final, -2 vacía el fichero antes)
	 * @param vlstrMsg  Texto a escribir en el fichero
	 */
	public static void FileWrite(String vlstrFilePath, long vllngPos, String vlstrMsg)
	{
		try
		{
			File lcclsFile = new File(vlstrFilePath);
            DirectoryCreate(lcclsFile.getParent());
            if(!lcclsFile.exists())
                lcclsFile.createNewFile();
			if(lcclsFile.canWrite())
			{
				RandomAccessFile lcclsRandomAccessFile = new RandomAccessFile(lcclsFile, "rws");
				// -1 appends at the current end and -2 truncates to zero length. Any other value
				// overwrites from that offset and leaves later bytes in place. Mode "rws" syncs
				// content and metadata on every write.
				if (vllngPos == -1)
					lcclsRandomAccessFile.seek(lcclsRandomAccessFile.length());
				else if (vllngPos == -2)
					lcclsRandomAccessFile.setLength(0);
				else
					lcclsRandomAccessFile.seek(vllngPos);
				lcclsRandomAccessFile.write(vlstrMsg.getBytes("ISO-8859-1"));
				lcclsRandomAccessFile.close();
			}
		}			
		catch(Exception er)
		{
			ERROR(TAG,"FileWrite " + er.toString());
		}
	}
	
	
	/*
	 * Carga el fichero completo en memoria
	 * @param vlstrFilePath  Path del fichero
	 * @param return Texto cargado desde el fichero
	 */
	public static String FileLoad(String vlstrFilePath)
	{
		String lcstrResult = "";
		try
		{
			File lcclsFile = new File(vlstrFilePath);
			if(lcclsFile.exists())
			{
				if(lcclsFile.canRead())
				{
					FileInputStream lcclsFileInputStream = new FileInputStream(lcclsFile);
					BufferedInputStream lcclsBufferedInputStream = new BufferedInputStream(lcclsFileInputStream);
					StringBuilder lcstrFileC = new StringBuilder();
					int lcintByte;
					do
					{
						lcintByte = lcclsBufferedInputStream.read();
						if (lcintByte != -1)
							lcstrFileC.append((char)lcintByte);
					} while (lcintByte != -1);
					lcclsFileInputStream.close();
					lcclsBufferedInputStream.close();
					lcstrResult = lcstrFileC.toString();
				}
			}
		}
		catch(Exception er)
		{
			ERROR(TAG,"FileLoad " + er.toString());
		}
		return lcstrResult;
	}
	
	/*
	 * Carga un fragmento del fichero en memoria
	 * @param vlstrFilePath  Path del fichero
	 * @param vllngPosIni  Posición inicial de lectura
	 * @param vllngLength  Número de bytes a leer
	 * @param vlstrError  Recibe el mensaje de error, si lo hay
	 * @param return Texto cargado desde el fichero
	 */
	public static String FileLoad(String vlstrFilePath, long vllngPosIni, long vllngLength, StringBuilder vlstrError)
	{
		String lcstrResult = "";
		try
		{
			File lcclsFile = new File(vlstrFilePath);
			if(lcclsFile.exists())
			{
				if(lcclsFile.canRead())
				{
					RandomAccessFile lcclsRandomAccessFile = new RandomAccessFile(lcclsFile, "r");
					long lclngFileLength = lcclsRandomAccessFile.length();
					// Nothing is read when the start lies at or past the end of the file, or when
					// the length is zero or negative. In that case "" is returned and no error
					// text is added.
					if ((vllngPosIni < lclngFileLength) && (vllngLength > 0))
					{
						long lclngBufferSize = vllngLength;
						// Clip the request to the end of the file. For a 100-byte file, start 90
						// and length 20 give a 10-byte buffer.
						if (vllngPosIni + vllngLength > lclngFileLength)
							lclngBufferSize = lclngFileLength - vllngPosIni;
						byte[] lcbytBuffer = new byte[(int) lclngBufferSize];
						lcclsRandomAccessFile.seek(vllngPosIni);
						lcclsRandomAccessFile.read(lcbytBuffer);
						lcstrResult = new String(lcbytBuffer, "ISO-8859-1");
					}
					lcclsRandomAccessFile.close();
				}
			}
			else
				vlstrError.append("File doesn't exist.");
		}
		catch(Exception er)
		{
			vlstrError.append(er.getMessage());
			ERROR(TAG,"FileLoad " + er.toString());
			lcstrResult = "";
		}
		return lcstrResult;
	}
	
	
	/*
	 * Añadir un mensaje al fichero de traza.
	 * @param vlstrFilePath  Path del fichero de trazas
	 * @param vlstrMsg  Texto de la traza a escribir en el fichero de trazas
	 */
	public static void Trace(String vlstrFilePath, String vlstrMsg)
	{
		try
		{
			TraceError(vlstrFilePath, vlstrMsg);
		}
		catch(Exception e)
		{ }
	}

	/*
	 * Añadir un mensaje al fichero de traza o errores.
	 * @param vlstrFilePath  Path del fichero de trazas o errores.
	 * @param vlstrMsg  Texto de la traza o error a escribir en el fichero de trazas o errores.
	 */
	public static void TraceError(String vlstrFilePath, String vlstrMsg)
	{
		try
		{
			Date lcdatNow = new Date();
			DateFormat lcclsDateFormat = new SimpleDateFormat("HH:mm:ss.SSS");
			// Only the time of day is recorded, not the date. Each entry ends in CRLF, for example
			// "13:05:07.042 text\r\n".
			String lcstrTrama = lcclsDateFormat.format(lcdatNow) + " " + vlstrMsg + "\r\n";
			// -1 makes every trace line append to the end of the file.
			FileWrite(vlstrFilePath, -1, lcstrTrama);
		}
		catch(Exception e)
		{ }
	}

	/*
	 * Escribir mensaje en registro de depuración
	 * @param vlstrLogTag  TAG del LOG
	 * @param vlstrMessage  Mensaje de depuración
	 */
	public static void DEBUG(String vlstrLogTag, String vlstrMessage)
	{
		Log.v(vlstrLogTag, vlstrMessage);
	}

	/*
	 * Escribir mensaje en registro de error
	 * @param vlstrLogTag  TAG del LOG
	 * @param vlstrMessage  Mensaje de error
	 */
	public static void ERROR(String vlstrLogTag, String vlstrMessage)
	{
		Log.e(vlstrLogTag, vlstrMessage);
	}

	/*
	 * Serializa un objeto a un fichero
	 * @param vlstrFilePath  Path del fichero donde se serializa
	 * @param vlobjObject  Objeto a serializar
	 */
	public static void Serialize(String vlstrFilePath, Object vlobjObject)
	{
		try
		{
			File lcclsFile = new File(vlstrFilePath);
			if(!lcclsFile.exists())
				lcclsFile.createNewFile();
			if(lcclsFile.canWrite())
			{	
				FileOutputStream lcclsFileOutputStream = new FileOutputStream(lcclsFile);
				ObjectOutputStream lcclsObjectOutputStream = new ObjectOutputStream(lcclsFileOutputStream);
				lcclsObjectOutputStream.writeObject(vlobjObject);
				lcclsObjectOutputStream.close();
			}
		}
		catch(Exception e)
		{
			ERROR(TAG, "Serialize " + e.toString());
		}
	}

	/*
	 * Deserializa un objeto de un fichero
	 * @param vlstrFilePath  Path del fichero donde se almacena el objeto serializado
	 * @param return Objeto deserializado
	 */
	public static Object Deserialize(String vlstrFilePath)
	{
		// On a missing file or any failure, a plain Object is returned instead of null. Callers
		// must check the type of the result.
		Object lcobjSalida = new Object();
		try
		{
			File lcclsFile = new File(vlstrFilePath);
			if(lcclsFile.exists() && lcclsFile.canRead())
			{
				FileInputStream lcclsFileInputStream = new FileInputStream(lcclsFile);
				ObjectInputStream lcclsObjectInputStream = new ObjectInputStream(lcclsFileInputStream);
				lcobjSalida = lcclsObjectInputStream.readObject();
				lcclsObjectInputStream.close();
			}
		}
		catch(Exception e)
		{ }

		return lcobjSalida;
	}
	
	/*
	 * Serializa un objeto a un String.
	 * @param vlobjObject  Objeto a serializar
	 * @param return Cadena de salida donde se almacena el objeto serializado
	 */
	public static String SerializeM(Object vlobjObject)
	{
		String lcstrResult = "";
		try
		{
			ByteArrayOutputStream lcclsByteArrayOutputStream = new ByteArrayOutputStream();
			ObjectOutput lcobjObjectOutput = new ObjectOutputStream(lcclsByteArrayOutputStream);
			lcobjObjectOutput.writeObject(vlobjObject);
			lcobjObjectOutput.close();
			lcstrResult = lcclsByteArrayOutputStream.toString("ISO-8859-1");
		}
		catch(Exception e)
		{ }
		return lcstrResult;
	}

	/*
	 * Deserializar un objeto cargándolo desde un String.
	 * @param  vlstrObjectSerial  Cadena donde se almacena el objeto serializado
	 * @param return Objeto deserializado
	 */
	public static Object DeserializeM(String vlstrObjectSerial)
	{
		Object lcobjObject = new Object();
		try
		{
			// An empty string also returns a plain Object, without trying to deserialize.
			if (!vlstrObjectSerial.equals(""))
			{
				ObjectInputStream lcclsObjectInputStream = new ObjectInputStream(new ByteArrayInputStream(vlstrObjectSerial.getBytes("ISO-8859-1")));
				lcobjObject = lcclsObjectInputStream.readObject();
				lcclsObjectInputStream.close();
			}
		}
		catch(Exception e)
		{ }
		return lcobjObject;
	}
	
	public static String GetFilesRec(String vlstrDirRootPath, String vlstrMask)
    {
       return GetFilesRec(vlstrDirRootPath, vlstrDirRootPath, vlstrMask);
    }

	
	/**
	 * Funcion recursiva que explora toda la carpeta dada comparando ficheros con la mascara pasada (ej: .wkt). 
	 * Devuelve cada fichero con su fecha de modificacion y tamaño, separados por pvchrSep2 y pvchrSep3
	 * @param vlstrDirRoot Ruta raiz que se elimina de los nombres devueltos
	 * @param vlstrDirRootPath Ruta que se va rellenando segun se va llamando recursivamente / 
	 * @param vlstrMask Terminacion del nombre de los ficheros buscados
	 * @return String con los ficheros encontrados, o "" si hay error
	 */
	private static String GetFilesRec(String vlstrDirRoot, String vlstrDirRootPath, String vlstrMask)
	{
		String lcstrResult = "";
		try
	    {
	        File lcclsDirRootPath = new File(vlstrDirRootPath);
	        if (lcclsDirRootPath.exists() && lcclsDirRootPath.canRead())
	        {
				for (File lcclsFile : lcclsDirRootPath.listFiles())
				{
					if (lcclsFile.isDirectory())
					{
						// The child path is plain concatenation with a trailing "/", so the root
						// passed in must itself end in "/". For example, "/sdcard/data/" + "maps"
						// + "/" gives "/sdcard/data/maps/".
						lcstrResult += GetFilesRec(vlstrDirRoot, vlstrDirRootPath + lcclsFile.getName() + "/", vlstrMask);
					}
					else if (vlstrMask.equals("") || lcclsFile.getName().endsWith(vlstrMask))
					{
						// One entry per matching file: relative path, sep2, time as
						// yyyyMMddHHmmss, sep2, size in bytes, sep3. A 1024-byte "maps/a.wkt"
						// becomes "maps/a.wkt" + sep2 + 14 digits + sep2 + "1024" + sep3.
						lcstrResult += lcclsFile.getAbsolutePath().
								replace(vlstrDirRoot, "") + pvchrSep2 +
								Strings.SYSFORMAT(Dates.SYSLONGTODATE(lcclsFile.lastModified()), "yyyyMMddHHmmss") + pvchrSep2 +
								lcclsFile.length() + pvchrSep3;
					}
				}
	        }
		}
		catch (Exception er)
		{
			ERROR(TAG, "GetFilesRec " + er.toString() + " [" + vlstrDirRootPath + "]");
			// Any failure at this level discards the entries already collected here, so the caller
			// gets "" rather than a partial list.
			lcstrResult = "";
		}
	    return lcstrResult;
	}
	
	/**
	 * Return the names of all files in a directory.
	 * @param vlstrDirRootPath Directory path
	 * @param vlstrMask Find files wich end equals this mask.
	 * @return String[] Array with file names. 
	 */
	public static String [] GetFiles(String vlstrDirRootPath, String vlstrMask)
	{
		StringBuilder lcstrResp = new StringBuilder();
		try
		{
			File lcclsDirRootPath = new File(vlstrDirRootPath);
	        if(lcclsDirRootPath.exists() && lcclsDirRootPath.canRead())
	        {
				for (File lcclsFile : lcclsDirRootPath.listFiles())
				{
					if (!lcclsFile.isDirectory())
					{
						if (vlstrMask.equals("") || lcclsFile.getName().endsWith(vlstrMask))
							lcstrResp.append(lcclsFile.getAbsolutePath().replace(vlstrDirRootPath, "") + "\r");
					}
				}
	        }
		}
		catch(Exception er)
		{
			ERROR(TAG,"GetFiles " + er.toString() + " [" + vlstrDirRootPath + "]");
		}
		// Entries are separated by "\r". With no matches the result is an array holding one empty
		// string, never an empty array.
		return lcstrResp.toString().split("\r");
	}

	/**
	 * Funcion recursiva que devuelve todos los subdirectorios de la carpeta dada,
	 * separados por pvchrSep2 y pvchrSep3
	 * @param vlstrDirRootPath Ruta de la carpeta a explorar
	 * @return String con los subdirectorios encontrados
	 */
	public static String GetDirectoriesRec(String vlstrDirRootPath)
	{
		return GetDirectoriesRec(vlstrDirRootPath, vlstrDirRootPath);
	}

	/**
	 * Funcion recursiva que devuelve todos los subdirectorios de la carpeta dada,
	 * separados por pvchrSep2 y pvchrSep3
	 * @param vlstrDirRoot Ruta raiz que se elimina de los nombres devueltos
	 * @param vlstrDirRootPath Ruta que se va rellenando segun se va llamando recursivamente / 
	 * @return String con los subdirectorios encontrados, o "" si hay error
	 */
	private static String GetDirectoriesRec(String vlstrDirRoot, String vlstrDirRootPath)
	{
		String lcstrResult = "";
		try
	    {
	        File lcclsDirRootPath = new File(vlstrDirRootPath);
	        if (lcclsDirRootPath.exists() && lcclsDirRootPath.canRead())
	        {
				for (File lcclsFile : lcclsDirRootPath.listFiles())
				{
					if (lcclsFile.isDirectory())
					{
						// Directories use the same three-field layout as files, with 0 for both
						// time and size. Each directory is emitted before the entries of its own
						// subtree.
						lcstrResult += lcclsFile.getAbsolutePath().
									replace(vlstrDirRoot, "") + pvchrSep2 + 0 + pvchrSep2 + 0 + pvchrSep3 +
								GetDirectoriesRec(vlstrDirRoot, vlstrDirRootPath + lcclsFile.getName() + "/");
					}
				}
	        }
		}
		catch (Exception er)
		{
			ERROR(TAG, "GetDirectoriesRec " + er.toString() + " [" + vlstrDirRootPath + "]");
			lcstrResult = "";
		}
	    return lcstrResult;
	}

	/**
	 * Obtener el listado de fichero con fecha de modificacion y tamaño de los ficheros en un directorio.
	 * En primer lugar guarda el listado de directorios y a continuacion el listado de ficheros que cumplen el filtro.
	 * @param vlstrDirRootPath Directorio padre
	 * @param vlstrMask Filtrar ficheros segun esta máscara.
	 * @return Listado de fichero con fecha de modificacion y tamaño de los ficheros y directorios separados por caracteres pvchrSep2 y pvchrSep3 
	 */
	public static String GetDirectory(String vlstrDirRootPath, String vlstrMask)
	{
		try
		{
			StringBuilder lcstrDirectories = new StringBuilder();
			StringBuilder lcstrFiles = new StringBuilder();
			File lcclsDirRootPath = new File(vlstrDirRootPath);
			if (lcclsDirRootPath.exists() && lcclsDirRootPath.isDirectory() && lcclsDirRootPath.canRead())
			{
				File[] lcclsFiles = lcclsDirRootPath.listFiles();
				for (File lcclsFile : lcclsFiles)
				{
					if (lcclsFile.isDirectory())
						lcstrDirectories.append(lcclsFile.getAbsolutePath().
								replace(vlstrDirRootPath, "") + pvchrSep2 + 0 + pvchrSep2 + 0 + pvchrSep3);
					else if (vlstrMask.equals("") || lcclsFile.getName().endsWith(vlstrMask))
						lcstrFiles.append(lcclsFile.getAbsolutePath().
								replace(vlstrDirRootPath, "") + pvchrSep2 +
								Strings.SYSFORMAT(Dates.SYSLONGTODATE(lcclsFile.lastModified()), "yyyyMMddHHmmss") + pvchrSep2 +
								lcclsFile.length() + pvchrSep3);
				}
			}
			// All directories come first, then the files that match the mask. Neither part
			// recurses below the given directory.
			return lcstrDirectories.toString() + lcstrFiles.toString();
		}
		catch(Exception er)
		{
			ERROR(TAG,"GetDirectory " + er.toString() + " [" + vlstrDirRootPath + "]");
		}
		return "";
	}
		
		

	public static void DeleteEmptyDirectories(String vlstrDirRootPath)
	{
		try
		{
			String lcstrDirectories = GetDirectoriesRec(vlstrDirRootPath);
			// Split the listing into entries. String.split drops the empty piece after the final
			// pvchrSep3, but an empty listing still yields one empty string, which the length
			// check below skips.
			String[] lcstrDirectoriesArray = lcstrDirectories.split("" + pvchrSep3);
			String[] lcstrDirectoriesArraySorted = new String[lcstrDirectoriesArray.length];
			int lcintI = 0;
			for(String lcstrDirectoryLine: lcstrDirectoriesArray)
			{
				// Keep only the name field of each entry, so the sort and the path below work on
				// bare relative names.
				String lcstrDirectoryName = Strings.SYSSTRPARSE(lcstrDirectoryLine, pvchrSep2 + "", 1);
				lcstrDirectoriesArraySorted[lcintI] = lcstrDirectoryName;
				lcintI++;
			}
			// Reverse order so subdirectories are removed before their parents
			Arrays.sort(lcstrDirectoriesArraySorted, Collections.reverseOrder());
			for(String lcstrDirectoryName: lcstrDirectoriesArraySorted)
			{
				if(lcstrDirectoryName.length() > 0)
				{
					// Names have the root stripped, so the root is joined back on. A doubled
					// separator here is collapsed by File.
					File lcclsDirectory = new File(vlstrDirRootPath + "/" + lcstrDirectoryName);
					// The child count is read at this moment, not when the listing was built. A
					// parent whose only children were removed earlier in this loop now counts as
					// empty and is removed too.
					if(lcclsDirectory.isDirectory() && lcclsDirectory.canRead() && (lcclsDirectory.list().length == 0))
					{
						DirectoryRemove(lcclsDirectory.getAbsolutePath());
						Thread.sleep(10);
					}
				}
			}
		}
		catch(Exception er)
		{
			ERROR(TAG,"DeleteEmptyDirectories " + er.toString() + " [" + vlstrDirRootPath + "]");
		}
	}

	
	public static boolean FileDelete(String vlstrFilePath)
	{
		boolean lcbooResp = false;
		try
		{
			File lcclsFile = new File(vlstrFilePath);
			if(lcclsFile.exists())
				lcbooResp = lcclsFile.delete();
		}
		catch(Exception er)
		{
			ERROR(TAG,"FileDelete " + er.toString() + " [" + vlstrFilePath + "]");
		}
		return lcbooResp;
	}

    public static void FileDelete(String vlstrFilePath, int vlintNumRetrys, int vlintMSIntervalRetrys)
    {
        try
        {
            File lcclsFile = new File(vlstrFilePath);
            if(lcclsFile.exists())
            {
                // The total number of attempts is retries + 1. For example, 2 retries give 3
                // attempts, with a sleep after each attempt that fails.
                int lcintMaxRetry = vlintNumRetrys + 1;
                for(int lcintRetry = 1; lcintRetry <= lcintMaxRetry; lcintRetry++)
                {
                    try
                    {
                        if(!lcclsFile.delete())
                            throw new IOException("File not deleted");
                        DEBUG("", "FileDeleted " + vlstrFilePath);
                        break;
                    }
                    catch (Exception e){
                        Thread.sleep(vlintMSIntervalRetrys);
                    }
                }
			}
        }
        catch(Exception er)
        {
            ERROR(TAG,"FileDelete " + er.toString() + " [" + vlstrFilePath + "]");
        }

    }
}
