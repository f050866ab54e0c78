/*
 * Holds four string settings with defaults and persists them through RecordStoreHolder, one record
 * per setting at ids 1 to 4, stored as raw getBytes() bytes. createRecords adds the four records
 * in order, loadRecords reads them back into the array, and setSetting changes one entry in
 * memory, then rewrites all four records between open() and close().
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

/**
 * Settings from record store.
 */
public final class SettingsStore extends RecordStoreHolder {
	
	private String[] settings;

	public SettingsStore(final String recordName) {
		super(recordName);
		settings = new String[4];
		settings[0] = "1";
		settings[1] = "AAA";
		settings[2] = "00100";
		settings[3] = "0";
	}

    /**
     * Returns the field array itself; changes made through it are not saved until the next
     * setSetting call rewrites the records.
     */
    public final String[] getSettings() {
        return settings;
    }
    
    /**
     * An index outside 0-3 throws inside the try block and comes out wrapped with the
     * "::updateScores::" tag. The in-memory value is set before the write, so it stays changed
     * even if the write fails.
     */
    public final void setSetting(final int index, final String setting) {
    	try {
    		this.open();
    		settings[index] = setting;
           	
       		try {
                for (int i = 0; i < 4; ++i) {
            		
                	final ByteArrayOutputStream settingStream = new ByteArrayOutputStream(12);
            		final DataOutputStream dataSettingStream = new DataOutputStream(settingStream);
        	        dataSettingStream.write(settings[i].getBytes());
        	        dataSettingStream.flush();
        	        dataSettingStream.close();
        	        final byte[] buffer = settingStream.toByteArray();
        	        
                    // Setting i is stored at record id i+1, so setting 0 goes to record 1.
                    getStore().setRecord(i + 1, buffer, 0, buffer.length);
                }
            }
            catch (Exception ex) {
                throw rethrow(new Exception(getRecordName() + "::updateData::"
                                        + ex));
            }

            if (getStore() != null) {
                // The store is closed only when open() left a store to close.
                this.close();
            }
        }
        catch (Exception ex) {
        	throw rethrow(new Exception(getRecordName() + "::updateScores::"
                                    + ex));
        }
    }
    
	protected final void loadRecords() {
		try {
            for (int i = 0; i < 4; ++i) {
                final byte[] buffer = getStore().getRecord(i + 1);
                // Decoded with the platform default encoding, matching the getBytes() used when
                // writing.
                settings[i] = new String(buffer);
            }
        }
        catch (Exception ex) {
            throw rethrow(new Exception(getRecordName() + "::loadData::" + ex));
        }
	}
	
	 /**
     * Create the default values for records.
     */
    protected final void createRecords() {
        try {
            for (int i = 0; i < 4; ++i) {
            	final ByteArrayOutputStream settingStream = new ByteArrayOutputStream(12);
        		final DataOutputStream dataSettingStream = new DataOutputStream(settingStream);
    	        dataSettingStream.write(settings[i].getBytes());
    	        dataSettingStream.flush();
    	        dataSettingStream.close();
    	        final byte[] buffer = settingStream.toByteArray();
                // Adding in index order gives record ids 1 to 4 in a fresh store, which is what
                // loadRecords and setSetting expect.
                getStore().addRecord(buffer, 0, buffer.length);
            }
        }
        catch (Exception ex) {
            throw rethrow(new Exception(getRecordName()
                                + "::createDefaultData::" + ex));
        }
    }

    // Throws a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
        // The erased cast rethrows the original Throwable unchanged, without a throws clause on
        // the callers.
        throw (T) thrown;
    }
}
