/*
 * Declares callbacks for debug and log messages, named tokens and pairs, flag arrays, and a begin
 * event with its name, type and value, plus count, number range, size and label reports.
 */
package ZalroRio;

public interface ProtocolEventListener {

    public void onDebug(int type, String info);

    public void onToken(String name, int type, String value);
    
    public void onLog(int type, String info);

    public void onPair(String name, String info);

    public void onFlags(String name, boolean[] flags);

    public void onBegin(String name, String space, String type,
            String val, String info, boolean sorted);

    public void onCount(int count);

    public void onNumber(int type, long maxValue, int minValue);

    public void onSize(int type);

    public void onLabel(int type, String info);
}
