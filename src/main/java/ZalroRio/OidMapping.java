/*
 * Converts algorithm names to dotted object identifier strings by exact lookup in a fixed table.
 * Any name not in the table comes back as given.
 */
package ZalroRio;

class OidMapping {
   public String name = "";
   public String oid = "";
   /**
    * Several names share one identifier, such as the RC2 variants or SHA256 and SHA-256. No name
    * appears twice, so the scan order never changes a result.
    */
   private static final OidMapping[] knownAlgorithms = new OidMapping[]{new OidMapping("RC2", "1.2.840.113549.3.2"), new OidMapping("RC2CBC40", "1.2.840.113549.3.2"), new OidMapping("RC2CBC64", "1.2.840.113549.3.2"), new OidMapping("RC2CBC128", "1.2.840.113549.3.2"), new OidMapping("SHA1", "1.3.14.3.2.26"), new OidMapping("MD2", "1.2.840.113549.2.2"), new OidMapping("MD5", "1.2.840.113549.2.5"), new OidMapping("MD2RSA", "1.2.840.113549.1.1.2"), new OidMapping("MD4RSA", "1.2.840.113549.1.1.3"), new OidMapping("MD5RSA", "1.2.840.113549.1.1.4"), new OidMapping("SHA1RSA", "1.2.840.113549.1.1.5"), new OidMapping("RC2CBC", "1.2.840.113549.3.2"), new OidMapping("RC4", "1.2.840.113549.3.4"), new OidMapping("DES", "1.3.14.3.2.7"), new OidMapping("3DES", "1.2.840.113549.3.7"), new OidMapping("DESCBC", "1.3.14.3.2.7"), new OidMapping("3DESCBC", "1.2.840.113549.3.7"), new OidMapping("DES_EDE3_CBC", "1.2.840.113549.3.7"), new OidMapping("AES", "2.16.840.1.101.3.4.1.2"), new OidMapping("AESCBC128", "2.16.840.1.101.3.4.1.2"), new OidMapping("AESCBC192", "2.16.840.1.101.3.4.1.22"), new OidMapping("AESCBC256", "2.16.840.1.101.3.4.1.42"), new OidMapping("SHA256", "2.16.840.1.101.3.4.2.1"), new OidMapping("SHA-256", "2.16.840.1.101.3.4.2.1"), new OidMapping("SHA384", "2.16.840.1.101.3.4.2.2"), new OidMapping("SHA-384", "2.16.840.1.101.3.4.2.2"), new OidMapping("SHA512", "2.16.840.1.101.3.4.2.3"), new OidMapping("SHA-512", "2.16.840.1.101.3.4.2.3"), new OidMapping("SHA224", "2.16.840.1.101.3.4.2.4"), new OidMapping("SHA-224", "2.16.840.1.101.3.4.2.4")};

   public OidMapping(final String name, final String oid) {
      this.name = name;
      this.oid = oid;
   }

   /**
    * Scans the table linearly with case-sensitive equals. For example, "SHA-256" yields
    * "2.16.840.1.101.3.4.2.1", while "sha-256" matches nothing and is returned unchanged.
    */
   static String lookupOid(final String requested) {
      if (requested != null && requested.length() > 0) {
         for(int i = 0; i < OidMapping.knownAlgorithms.length; ++i) {
            if (requested.equals(OidMapping.knownAlgorithms[i].name)) {
               return OidMapping.knownAlgorithms[i].oid;
            }
         }

         // Unmatched input passes through, so a string that is already an identifier comes back as
         // is.
         return requested;
      } else {
         // Null and empty input skip the scan and are returned exactly as received.
         return requested;
      }
   }
}
