package app.sqm;

import android.content.Context;

import com.fendaTro.OpenMobile.R;
import app.sqm3.SqmFilterManager;
import app.util.Logger;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

/**
 * SQM Data Collector
 * 	This is as a singleton class
 *
 */

public class SqmDataCollector
{
	private Context context;
	private static SqmDataCollector instance;
	/**
	 * A failure to create the SQM directory is only logged; later reads and writes then fail on
	 * their own.
	 */
	private SqmDataCollector(Context context)
	{
		this.context = context;
		File sqmDirectory = context.getDir("SQM", Context.MODE_PRIVATE);
		try {
			if(!sqmDirectory.exists()) {
				if(!sqmDirectory.mkdirs()) {
					Logger.error("OM.SQMDataCollector", "unable to create SQM directory");
				}
			}
		} catch (Exception e) {
			Logger.error("OM.SQMDataCollector", String.format("unable to create SQM direcotry %s", e.getMessage()));
		}
	}

	/**
	 * The first caller's context is kept for the life of the singleton; later contexts are
	 * ignored.
	 */
	public static synchronized SqmDataCollector getInstance(Context context)
	{
		if (instance == null)
		{
			instance = new SqmDataCollector(context);
		}

		return instance;

	}

	/**
	 * determine if file specified by <i>SqmRecord</i> object exists
	 *
	 * @param sqmRecord	record containing information to determine its
	 * 						corresponding file
	 * @return true if file exists; false otherwise
	 */

	boolean fileExists(SqmRecord sqmRecord)
	{
		File f = new File(sqmRecord.getFileName(this.context));
		return f.exists();

	}

	/**
	 * read file specified by <i>SqmRecord</i> object
	 *
	 * @param sqmRecord	record containing information to determine its
	 * 						corresponding file
	 * @return the content of the corresponding file
	 */
	String readFromDisk(SqmRecord sqmRecord)
	{
		try {
			StringBuffer str = new StringBuffer(1024);
			char[] buf = new char[1024];
			BufferedReader rdr = new BufferedReader(new FileReader(sqmRecord.getFileName(this.context)));

			int len;

			// Reads in 1024-char chunks until end of stream; any error gives an empty string, so
			// an empty result can also mean a failed read.
			while ((len = rdr.read(buf)) > 0)
			{
				str.append(buf,0,len);
			}
			rdr.close();
			return str.toString();
		} catch (Exception e) {
			Logger.error("OM.SQMDataCollector", String.format("SQM Data Collector: Exception in ReadFromDisk %s", e.getMessage()));
		}
		return "";
	}

	/**
	 * write <i>sqmRecord</i> to file specified in <i>sqmRecord</i>
	 * requires <i>sqmRecord</i> to have in-memory attributes
	 *
	 * @param sqmRecord	record to append to specified file
	 * @return ERR_SUCCESS when write succeeded; write failure status
	 * 			otherwise 
	 * <br>
	 * 
	 */

	public SqmResult writeSQMRecord(SqmRecord sqmRecord)
	{
		SqmResult status = SqmResult.ERR_SUCCESS;

		if (sqmRecord == null)
		{
			return SqmResult.ERR_FAIL_INVALID_INPUT_PARAMS;
		}

		try
		{
			// skip records whose recording is turned off by the filters
			if (SqmFilterManager.getInstance(this.context).isRecordingDisabled(sqmRecord)) {
				Logger.info("OM.SQMDataCollector", new Object[]{
						"SQMFilters has turned off recording of " + sqmRecord.getRecType() + " : " +
								sqmRecord.getSubRecType()});
				return status;
			}

			// Filters run before formatting so that the formatted XML reflects any changes they
			// make to the record.
			SqmFilterManager.getInstance(this.context).applyFilter(sqmRecord);
			
			// Getting string format of what the file should be after being formatted
			String xmlData = sqmRecord.getFormattedRecord(this.context);			
	
			if (xmlData == null)
			{
				return SqmResult.ERR_FAIL;
			}
	
			// Writing string data to the file on disk
			status = this.writeToDisk(sqmRecord.getFileName(this.context), sqmRecord.appendFile(), sqmRecord.getSQMLogFileName(this.context), xmlData);
				
			if (!this.context.getResources().getBoolean(R.bool.production_build))
			{
				Logger.info("OM.SQMDataCollector", new Object[]{"formattedRecord: " + xmlData});
			}
		}
		catch (Exception e)
		{
			return SqmResult.ERR_FAIL;
		}		
		
		return status;
	}

	/**
	 * write already formatted <i>xmlData</i> to the files specified by <i>sqmRecord</i>
	 *
	 * @param sqmRecord	record naming the target files
	 * @param xmlData	content to write
	 * @return ERR_SUCCESS
	 * <br>
	 * 
	 */


	public SqmResult writeSQMRecord(SqmRecord sqmRecord, String xmlData)
	{
		SqmResult status = SqmResult.ERR_SUCCESS;

		status = this.writeToDisk(sqmRecord.getFileName(this.context), sqmRecord.appendFile(), sqmRecord.getSQMLogFileName(this.context), xmlData);
		
		return status;
	}

	// writes xmlData to fileName (appending or overwriting) and appends it to the text log;
	// errors are only logged
	private SqmResult writeToDisk(String fileName, boolean append, String sqmLogName, String xmlData)
	{
		// Always returns ERR_SUCCESS; a write failure shows up only in the log.
		SqmResult status = SqmResult.ERR_SUCCESS;

		try
		{
			BufferedWriter bwr = new BufferedWriter(new FileWriter(fileName, append));		
			bwr.write(xmlData);
			bwr.close();
			// The text log copy is written only after the main file succeeds, and its name is the
			// log file name plus ".txt".
			appendToFile(xmlData, sqmLogName + ".txt");
			
		}
		catch (Exception e)
		{
			Logger.error("OM.SQMDataCollector", String.format("SQM Data Collector: Exception in WriteToDisk %s",e.getMessage()));
		}

		return status;
	}


	// appends input to the given file, deleting the file first once it exceeds 50000 bytes
	private void appendToFile(String input, String fileName) throws IOException {
		File log_txt_file = new File(fileName);

		// Once the log passes 50000 bytes it is deleted and started again with this record, so
		// older entries are lost rather than trimmed.
		if(log_txt_file.length() > 50000L) {
			log_txt_file.delete();
		}

		BufferedWriter bwr = new BufferedWriter(new FileWriter(fileName, true));
		bwr.write(input);
		bwr.close();
	}
}
