/*
 * A mutable record of a name, a value, an optional label and an integer type, with NONE as the
 * type when none was given.
 */
package ZalroRio;

public class NameValueEntry {
   public static final int NONE = -1;
   private String name = null;
   private String value = null;
   private String label = null;
   /**
    * Stays NONE (-1) when the no-argument constructor is used.
    */
   private int type = -1;

   public NameValueEntry() {
   }

   /**
    * This constructor leaves the label null.
    */
   public NameValueEntry(String name, String value, int type) {
      this.name = name;
      this.value = value;
      this.type = type;
   }

   public String getName() {
      return this.name;
   }

   public void setName(String name) {
      this.name = name;
   }

   public String getValue() {
      return this.value;
   }

   public void setValue(String value) {
      this.value = value;
   }

   public int getType() {
      return this.type;
   }

   public void setType(int type) {
      this.type = type;
   }

   public String getLabel() {
      return this.label;
   }

   public void setLabel(String label) {
      this.label = label;
   }
}
