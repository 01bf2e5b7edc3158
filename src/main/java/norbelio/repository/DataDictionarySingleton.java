/*
 * Keeps one NorbeLio created eagerly when the class initializes and hands it out through
 * getDataDictionary; the public constructor can make more instances, but the getter only ever
 * returns the first one's dictionary.
 */
package norbelio.repository;

/**
 * 
 * Singleton instance for Data Dictionary
 * 
 * 
 */
class DataDictionarySingleton
{
	private static DataDictionarySingleton _instance = new DataDictionarySingleton();
	private NorbeLio dataDictionary;

	public DataDictionarySingleton() {
		this.dataDictionary = new NorbeLio();
	}
	
	public static NorbeLio getDataDictionary() {
		return _instance.dataDictionary;
	}
}
