/*
 * Holds the settings used by the cache layer: ledger name, disk limits, total disk space, and the
 * LoadConfig with its properties. One constructor reads a properties file when it exists; the
 * other takes everything from a LoadConfig. setLedgerName writes the properties back to the file
 * they came from.
 */
package org.quateria.cache.lib;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

import org.quateria.kalimamq.nodelib.LoadConfig;
import org.quateria.util.Logger;

/**
 * Class des preferences du CacheManager
 */
public class ClonePreferences {
	

	/**
	 * The file the properties are read from and later rewritten by storeProperties_Clone.
	 */
	protected File propertiesFilePath;

	/**
	 * Refers to the LoadConfig's own Properties object, so values set here are visible through
	 * loadConfig as well.
	 */
	protected Properties properties_Clone;
	
	public Logger logger;

	public String ledgerName;
	
	protected LoadConfig loadConfig;

	protected String filesPath;
	
	/**
	 * Read from DISK_SOFT_LIMIT, default 80.
	 */
	private int diskSoftLimit;

	/**
	 * Read from DISK_HARD_LIMIT, default 90.
	 */
	private int diskHardLimit;

	/**
	 * Total size of the partition holding filesPath, from File.getTotalSpace, which gives 0 when
	 * the path names no partition.
	 */
	private long totalDiskSpace;
	

	/**
	 * Constructeur incomplet 
	 * Si le fichier n'existe pas, on doit fournir les preferences via les setters
	 * 
	 * @param propertiesFileName
	 */
	public ClonePreferences (String propertiesFileName)  {

		// With a null name or a missing file, loadConfig, logger and the limits stay unset and
		// only a message is printed.
		if (propertiesFileName != null ){
			try {
				propertiesFilePath=new File(propertiesFileName);
				if (propertiesFilePath.exists()) 	{
					
					this.loadConfig = new LoadConfig(propertiesFileName);
					
					logger = this.loadConfig.getLogger();
					
					this.filesPath=loadConfig.getFilesPath();
					
					properties_Clone = this.loadConfig.getProperties();
					// The file's entries are loaded into the LoadConfig's Properties object before
					// the keys below are read.
					try (FileInputStream propertiesInput = new FileInputStream(propertiesFilePath)) {
						properties_Clone.load(propertiesInput);
					}

					ledgerName = properties_Clone.getProperty("LedgerName","QuateriaLedger");
																
					// A non-numeric value throws NumberFormatException. It is caught below and
					// printed, leaving this and later fields unset.
					diskSoftLimit = Integer.parseInt(properties_Clone.getProperty("DISK_SOFT_LIMIT","80"));
				    diskHardLimit = Integer.parseInt(properties_Clone.getProperty("DISK_HARD_LIMIT","90"));

					File defaultDir = new File(filesPath);
					totalDiskSpace = defaultDir.getTotalSpace();
				}else{
					System.out.println("Erreur store properties ClonePreferences File propertiesFileName "+propertiesFileName+" does not exists USE SETTER to set preferences before using Cache");
				}
			} catch (Exception e) {
				System.out.println("ClonePreferences properties error="+e.getLocalizedMessage());
			}
		}else{
			System.out.println("ClonePreferences error propertiesFileName null");
		}
	}


	/**
	 * Takes properties_Clone and propertiesFilePath from loadConfig, as setLoadConfig does where no
	 * file was named yet, and leaves the disk limits at zero.
	 */
	public ClonePreferences (String ledgerName, LoadConfig loadConfig)  {
		
		this.ledgerName = ledgerName;
		this.logger = loadConfig.getLogger();
		setLoadConfig(loadConfig);

		this.filesPath=loadConfig.getFilesPath();
		
	} 
	
	/**
	 * Get LedgerName
	 * @return
	 */
	public String getLedgerName() {	return ledgerName;}
	
	/**
	 * Set LedgerName
	 * @param ledgerName
	 */
	public void setLedgerName(String ledgerName) {
		this.ledgerName = ledgerName;
		storeProperties_Clone();
	}

	public void storeProperties(String propertiesFileName)  {
		FileOutputStream fos;
		try {
			fos = new FileOutputStream(propertiesFileName);

			// Both property sets are written into the one file, each with its own header comment.
			// An IOException is logged through logger.
			loadConfig.getProperties().store(fos,"---Northwind Systems---");

			properties_Clone.store(fos,"---properties_Clone---");
			
			fos.close();
		} catch (IOException e) {
			logger.log_srvMsg("NodeLib", "ClonePreferences", Logger.ERR, "Erreur store properties " +e.getMessage());
		}

	}

	public void storeProperties_Clone () {
		// Puts the ledger name into the properties, then rewrites the whole file at
		// propertiesFilePath, which must already be set.
		properties_Clone.setProperty("LedgerName", ledgerName);
		storeProperties(propertiesFilePath.getPath());
	}

	public LoadConfig getLoadConfig() {
		return loadConfig;
	}

	public void setLoadConfig(LoadConfig loadConfig) {
		this.loadConfig = loadConfig;
		properties_Clone = this.loadConfig.getProperties();
		// An already set propertiesFilePath is kept. It is only filled from the LoadConfig's file
		// name when none was set.
		if (propertiesFilePath == null && loadConfig.getPropFileName() != null)
			propertiesFilePath = new File(loadConfig.getPropFileName());
	}

	public int getDiskSoftLimit() {
		return diskSoftLimit;
	}


	public void setDiskSoftLimit(int diskSoftLimit) {
		this.diskSoftLimit = diskSoftLimit;
	}


	public int getDiskHardLimit() {
		return diskHardLimit;
	}


	public void setDiskHardLimit(int diskHardLimit) {
		this.diskHardLimit = diskHardLimit;
	}


	public long getTotalDiskSpace() {
		return totalDiskSpace;
	}
	
	

}
