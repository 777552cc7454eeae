package ZalroRio;

/** Marks a part that scripts reach, such as an operation or a result handler (HubspotMarker, HubspotResultHandler). */
public interface ScriptComponent {
}
