package ZalroRio;

/** Marks a data source's connector: the part that reaches the remote service (HubspotMarker). */
public interface DataConnector {
}
