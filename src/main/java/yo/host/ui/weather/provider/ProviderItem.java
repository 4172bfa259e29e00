/*
 * Plain holder of the public fields a ProviderListAdapter row reads.
 */
package yo.host.ui.weather.provider;

/**
 * One weather provider row: the provider id ("" for the default entry), its shown name and an
 * optional summary line.
 */
public class ProviderItem {
    public String id;
    public String name;
    public String summary;
}
