/*
 * Combines ResultProvider and ScriptComponent into one type, adding no methods.
 */
package ZalroRio;

public interface HubspotResultHandler extends ResultProvider, ScriptComponent {
    
}
