/*
 * Defines an empty subclass of OperationBase, adding no members of its own.
 */
package ZalroRio;

public class HubspotExecutorBase extends OperationBase {

}
