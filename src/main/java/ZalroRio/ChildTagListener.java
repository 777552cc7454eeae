package ZalroRio;

/** A tag that is told of each child tag once the child is compiled (conditions take their rsb:else). */
interface ChildTagListener {
  void addChildTag(ScriptNode child);
}
