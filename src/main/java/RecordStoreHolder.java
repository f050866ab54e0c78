/*
 * Opens a named MIDP record store, creating it if absent, and has a subclass read its records or,
 * when the store is empty, write initial ones. Failures in open or close escape as undeclared
 * checked exceptions tagged with the store name and step.
 */
import javax.microedition.rms.RecordStore;

public abstract class RecordStoreHolder
{
	RecordStoreHolder(String recordName)
	{
		this.recordName = recordName;
	}
	
	public final void open()
	{
		try
		{
			this.store = RecordStore.openRecordStore(this.recordName, true);
			
			if( this.store.getNumRecords() > 0 ) loadRecords();
			else                                 createRecords();
		}
		catch(Exception e)
		{
			// sneakyThrow never returns; the throw keyword here only satisfies the compiler.
			throw sneakyThrow(new Exception(
			              recordName + "::open::" + e
			          ));
		}
	}
	
	public final void close()
	{
		try
		{
			if( this.store != null )
			{
				this.store.closeRecordStore();
			}
		}
		catch(Exception e)
		{
			throw sneakyThrow(new Exception(
			          recordName + "::close::" + e
			      ));
		}
	}
	
	public final RecordStore getStore()
	{
		return this.store;
	}
	
	public final String getRecordName()
	{
		return this.recordName;
	}
	
	abstract void loadRecords();
	abstract void createRecords();
	
	// Throws a checked exception without declaring it.
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		throw (T) thrown;
	}
	
	private              String      recordName;
	private              RecordStore store;
}
