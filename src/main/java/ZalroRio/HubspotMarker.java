/*
 * Combines DataConnector and ScriptComponent into one type, adding no methods.
 */
package ZalroRio;

public interface HubspotMarker extends DataConnector, ScriptComponent {
    
}
