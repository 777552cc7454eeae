/*
 * Parses one of two statements, SCHEMA CACHE or MAX CONNECTIONS followed by an integer, and
 * renders it back as a RESET statement; parse fills the fields that newInstance copies and
 * buildSql reads.
 */
package ZalroRio;

public class CacheDirective extends SqlSelect {
   public boolean schemaCache = false;
   /**
    * Stays -1 unless a MAX CONNECTIONS statement was parsed.
    */
   public int maxConnections = -1;

   public CacheDirective() {
   }

   public CacheDirective(TokenReader reader) throws Exception {
      this.parse(reader);
   }

   public void parse(TokenReader reader) throws Exception {
      // Only peeks, so that the keyword is consumed by next only after it has been matched.
      Token token = reader.peek();
      if (token.equals("SCHEMA")) {
         reader.next();
         reader.expect("CACHE");
         this.schemaCache = true;
      } else {
         if (!token.equals("MAX")) {
            throw reader.error(Messages.format("Syntax error near [{0}]", new Object[]{token.text}));
         }

         reader.next();
         reader.expect("CONNECTIONS");

         // A missing token or a value that is not an integer gives the same syntax error, naming
         // the offending token.
         try {
            token = reader.next();
            this.maxConnections = Integer.parseInt(token.text);
         } catch (Exception e) {
            throw reader.error(Messages.format("Syntax error near [{0}]. Expected an integer value.", new Object[]{token.text}));
         }
      }
   }

   protected SqlSelect newInstance() {
      CacheDirective copy = new CacheDirective();
      copy.schemaCache = this.schemaCache;
      copy.maxConnections = this.maxConnections;
      return copy;
   }

   public String buildSql(Replacement crepl) {
      // For example, maxConnections 5 gives "RESET MAX CONNECTIONS 5".
      return this.schemaCache ? "RESET SCHEMA CACHE" : "RESET MAX CONNECTIONS " + this.maxConnections;
   }
}
