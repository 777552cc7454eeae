/*
 * Holds the product name, the version, an encoding name and two integer limits as static values.
 */
package ZalroRio;

class ProductConstants {
   public static String productName = "Vendor MySQL Remoting";
   public static String version = "5.0.0";
   public static String encoding = "utf8";
   public static final int maxByteValue = 255;
   public static final int bufferSize = 512;
}
