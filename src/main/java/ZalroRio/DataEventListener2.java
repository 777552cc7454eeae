/*
 * Declares callbacks for reporting messages, warnings, notes and named values, for column and
 * index definitions, and for data blocks, records and text, plus an onStart signal; blocks and
 * records arrive as raw byte buffers with their encoding names.
 */
package ZalroRio;

public interface DataEventListener2 {

    public void onMessage(int type, String info);

    public void onNamedValue(String name, int type, String value);
    
    public void onWarning(int type, String info);

    public void onNote(int type, String info);

    public void onDefine(String name, String type, String assoc_column,
            String flags, int parentRecNum, int angle, int key,
            String relation, int[] foreignKeyColums);

    public void onIndex(String name, int unique, int parentRecNum, String assoc_column);
    
    public void onBlock(int parentRecNum, byte[] buffer, int offset, int noffset,
            String encoding, String type, int id);

    public void onStart();

    public void onRecord(byte[] buffer, String delim,
            String encoding, String length, boolean[] deleted);

    public void onText(String text);
}
