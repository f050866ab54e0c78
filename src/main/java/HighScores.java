/*
 * Keeps a three-entry high-score table, sorted from highest to lowest, with default entries, and
 * persists it through RecordStoreHolder. Each entry takes two records: the score is at id 2i+1 as
 * a 4-byte DataOutputStream int, and the name is at id 2i+2 as raw getBytes() bytes. createRecords
 * adds the six records in that order, loadRecords reads them back, and updateScores inserts a new
 * score by shifting lower entries down, then rewrites all six records.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * High scores stored in record store.
 * The top score is in index 0.
 */
public final class HighScores extends RecordStoreHolder {
	
	private int[] scores;
	private String[] names;
	/**
	 * Rank (0-2) of the score most recently checked by updateScores or rankOf, or -1 if it did not
	 * place.
	 */
	private int lastRank;
	
	public HighScores(final String recordName) {
		super(recordName);		
		scores = new int[3];
		names = new String[3];
		lastRank = -1;  
		// The defaults must stay in descending order, because both insertion and ranking compare
		// from the top slot down.
		scores[0] = 30100;
		scores[1] = 20080;
		scores[2] = 10050;
		names[0] = "AAA";
		names[1] = "BBB";
		names[2] = "CCC";
	}
	
	/**
	 * Returns the field array itself, so callers see later updates to the table.
	 */
	public final int[] getScores() {
        return scores;
    }	
	
	public final String[] getNames() {
        return names;
    }
	
	/**
     * Sets the new high score.
     *
     * @param newScore    New score
     * @param newName    New name
     */
	public final void updateScores(final int newScore, final String newName) {
		try {
    		this.open();

       		// Comparisons are strict, so a score equal to an entry ranks below it. Example: with
       		// 30100/20080/10050, the score 25000 fails the first test and passes the second, so
       		// 20080 moves to slot 2, 25000 takes slot 1, 10050 drops out and lastRank becomes 1.
       		if (newScore > scores[0]){
       			scores[2] = scores[1];
       			scores[1] = scores[0];
       			scores[0] = newScore;   			       			 
    			names[2] = names[1];
       			names[1] = names[0];
       			names[0] = newName;
       			lastRank = 0;
       		}else if(newScore > scores[1]){
       			scores[2] = scores[1];
       			scores[1] = newScore;
       			names[2] = names[1];
       			names[1] = newName;
       			lastRank = 1;
       		}else if(newScore > scores[2]){
       			scores[2] = newScore;
       			names[2] = newName;
       			lastRank = 2;
       		}else{
       			lastRank = -1;
       		}
       		
       		// Records are rewritten only when the table changed.
       		if (lastRank > -1){
       			try {
                    for (int i = 0; i < 3; ++i) {
                    	// With index = 2i, i=0 writes records 1 and 2, and i=2 writes records 5
                    	// and 6.
                    	int index = i << 1;      		
                    			
                    	final ByteArrayOutputStream scoreStream = new ByteArrayOutputStream(12);
                		final DataOutputStream dataScoreStream = new DataOutputStream(scoreStream);
            	        dataScoreStream.writeInt(scores[i]);
            	        dataScoreStream.flush();
            	        dataScoreStream.close();
            	        final byte[] buffer = scoreStream.toByteArray();            	        
                        // setRecord replaces an existing record, so createRecords must already
                        // have added ids 1 through 6.
                        getStore().setRecord(index + 1, buffer, 0,buffer.length);
                        
                        final ByteArrayOutputStream nameStream = new ByteArrayOutputStream(12);
                		final DataOutputStream dataNameStream = new DataOutputStream(nameStream);
            	        dataNameStream.write(names[i].getBytes());
            	        dataNameStream.flush();
            	        dataNameStream.close();
            	        final byte[] nameBuffer = nameStream.toByteArray();            	        
                        getStore().setRecord(index + 2, nameBuffer, 0,nameBuffer.length);
                    }
                }
                catch (Exception ex) {
                    // Errors are wrapped with the record name and an operation tag; the outer
                    // catch wraps them again, so the message appears nested.
                    throw rethrow(new Exception(getRecordName() + "::updateData::"
                                            + ex));
                }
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

	/**
     * Returns the rank the score would take on the table (0 - 2),
     * or -1 if it is not a high score.
     *
     * @return            Rank on high scoretable.
     */
    public final int rankOf(final int newScore) {
    	// Same ranking as updateScores, but the table is left untouched; only lastRank changes.
    	if (newScore > scores[0]){
    		lastRank = 0;
   		
   		}else if(newScore > scores[1]){
   			lastRank = 1;
   		
   		}else if(newScore > scores[2]){
   			lastRank = 2;
   		
   		}else{
   			lastRank = -1;
   		}
        return lastRank;
    }
    
	protected final void loadRecords() {
		try {
            for (int i = 0; i < 3; ++i) {
            	int index = i << 1;
                // Reads use the same 2i+1 / 2i+2 layout that updateScores writes.
                final byte[] buffer = getStore().getRecord(index + 1);
                final DataInputStream stream = new DataInputStream(
                    new ByteArrayInputStream(buffer, 0, 
                                             buffer.length));
                scores[i] = stream.readInt();
                
                final byte[] nameBuffer = getStore().getRecord(index + 2);
                // The name is decoded with the platform default encoding, matching the getBytes()
                // used when writing.
                names[i] = new String(nameBuffer);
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
            // In a fresh store, adding records in the order score0, name0, score1 and so on gives
            // ids 1 to 6, which is the layout the other methods address.
            for (int i = 0; i < 3; ++i) {
            	final ByteArrayOutputStream scoreStream = new ByteArrayOutputStream(12);
        		final DataOutputStream dataScoreStream = new DataOutputStream(scoreStream);
    	        dataScoreStream.writeInt(scores[i]);
    	        dataScoreStream.flush();
    	        dataScoreStream.close();
    	        final byte[] buffer = scoreStream.toByteArray();            	        
                getStore().addRecord(buffer, 0, buffer.length);
                final ByteArrayOutputStream nameStream = new ByteArrayOutputStream(12);
        		final DataOutputStream dataNameStream = new DataOutputStream(nameStream);
    	        dataNameStream.write(names[i].getBytes());
    	        dataNameStream.flush();
    	        dataNameStream.close();
    	        final byte[] nameBuffer = nameStream.toByteArray();            	        
                getStore().addRecord(nameBuffer, 0, nameBuffer.length);
            }
        }
        catch (Exception ex) {
            throw rethrow(new Exception(getRecordName()
                                + "::createDefaultData::" + ex));
        }
    }

    // Throws a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
        // The cast to T is erased, so the original Throwable is thrown unchanged; the return type
        // lets callers write "throw rethrow(...)" so the compiler accepts it.
        throw (T) thrown;
    }
}
