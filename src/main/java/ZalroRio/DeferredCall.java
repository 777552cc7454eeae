/*
 * Holds at most one pending file operation (close, open, write or delete) with its arguments. Each
 * schedule method stores its arguments and sets opType; execute clears opType, runs the stored
 * operation on target, then signals argument. Scheduling again before execute replaces the pending
 * operation.
 */
package ZalroRio;

class DeferredCall {
   private FileTarget target = null;
   private Object argument = null;
   /**
    * 0 means nothing pending; 1 is close, 2 open, 3 write and 4 delete.
    */
   private int opType = 0;
   private int handle = 0;
   private String path = "";
   private String mode = "";
   private boolean create = false;
   private long offset = 0L;
   private long position = 0L;
   private byte[] data = ProviderBase.EMPTY_BYTES;
   private String label = "";

   DeferredCall(FileTarget target, Object argument) {
      this.target = target;
      this.argument = argument;
   }

   void execute() {
      int op = this.opType;
      // opType is cleared before the call runs, so a later execute does not repeat it.
      this.opType = 0;
      switch (op) {
         default:
            break;
         case 1:
            this.target.close(this.handle);
            break;
         case 2:
            this.target.open(this.path, this.mode, this.create, this.offset, this.label);
            break;
         case 3:
            this.target.write(this.handle, this.position, this.data);
            break;
         case 4:
            this.target.delete(this.handle);
      }

      // The signal is sent after every execute, even when nothing was pending.
      SyncUtils.signal(this.argument);
   }

   boolean isEmpty() {
      return this.opType == 0;
   }

   void scheduleClose(int handle) {
      this.handle = handle;
      this.opType = 1;
   }

   void scheduleOpen(String path, String mode, boolean create, long offset, String label) {
      this.path = path;
      this.mode = mode;
      this.create = create;
      this.offset = offset;
      this.label = label;
      this.opType = 2;
   }

   void scheduleWrite(int handle, long position, byte[] data) {
      this.handle = handle;
      this.position = position;
      // The caller's array is stored as given, not copied.
      this.data = data;
      this.opType = 3;
   }

   void scheduleDelete(int handle) {
      this.handle = handle;
      this.opType = 4;
   }
}
