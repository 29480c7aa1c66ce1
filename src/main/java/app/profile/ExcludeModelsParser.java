/*
 * Reads the excluded-model section of a CMPolicy document into a list of Manufacturer objects, one
 * pull event at a time. A Manufacturer start tag opens a manufacturer, and a Models start tag
 * opens a fresh model list that each Model element adds to. When Models closes, its list is
 * attached to the open manufacturer. When Manufacturer closes, the manufacturer joins the result
 * that getManufacturers returns. Matching is by the full element path, so elements of the same
 * name elsewhere in the document are ignored.
 */
package app.profile;

import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import app.policy.ProbePolicy.Manufacturer;
import app.policy.ProbePolicy.Manufacturer.Model;
import app.util.TextUtil;

/**
 * Parses the excluded device models.
 */
public class ExcludeModelsParser extends XmlParserBase {

    private static final String[] manufacturerPath = { "CMPolicy",
            "ProbeConfig", "ExcludeModels", "Manufacturers", "Manufacturer" };
    private static final String[] modelsPath = { "CMPolicy", "ProbeConfig",
            "ExcludeModels", "Manufacturers", "Manufacturer", "Models" };
    private static final String[] modelPath = { "CMPolicy", "ProbeConfig",
            "ExcludeModels", "Manufacturers", "Manufacturer", "Models", "Model" };

    /**
     * Result list, added to only when a Manufacturer element closes. currentManufacturer and
     * models hold the manufacturer and model list still being built.
     */
    private List<Manufacturer> manufacturers = new ArrayList<>();
    private Manufacturer currentManufacturer;
    private List<Model> models;

    private String getAttributeValue(XmlPullParser p, String attrName) {
        return p.getAttributeValue(null, attrName);
    }

    /**
     * Get Manufacturers.
     * @return Manufacturer List.
     */
    public List<Manufacturer> getManufacturers() {
        return manufacturers;
    }

    @Override
    protected boolean processXml(XmlPullParser parser) throws XmlPullParserException {
        switch (parser.getEventType()) {
        case XmlPullParser.START_TAG:
            if (isCurrentPath(manufacturerPath)) {
                String name = getAttributeValue(parser, "name");
                String excludeAll = getAttributeValue(parser, "excludeAll");
                boolean bExcludeAll = false;
                if (!TextUtil.isNullOrEmpty(excludeAll)) {
                    // A missing attribute, or any value other than true in any letter case, leaves
                    // the flag false.
                    bExcludeAll = excludeAll.equalsIgnoreCase("true");
                }
                currentManufacturer = new Manufacturer(name, bExcludeAll);
            } else if (isCurrentPath(modelsPath)) {
                // A new list is made per Models element. modelPath only matches inside Models, so
                // this has always run before a Model is added below.
                models = new ArrayList<>();
            } else if (isCurrentPath(modelPath)) {
                Model m = new Model();
                m.setName(getAttributeValue(parser, "name"));
                String minVersion = getAttributeValue(parser,
                        "minOSVersion");
                if (!TextUtil.isNullOrEmpty(minVersion)) {
                    // Integer.valueOf throws NumberFormatException on non-numeric text, and
                    // nothing here catches it. A missing or empty bound is simply not set on the
                    // Model.
                    m.setMinOsVersion(Integer.valueOf(minVersion));
                }

                String maxVersion = getAttributeValue(parser,
                        "maxOSVersion");
                if (!TextUtil.isNullOrEmpty(maxVersion)) {
                    m.setMaxOsVersion(Integer.valueOf(maxVersion));
                }

                models.add(m);
            }
            break;

        case XmlPullParser.END_TAG:
            if (isCurrentPath(manufacturerPath)) {
                if (currentManufacturer != null) {
                    // The manufacturer is added only on close, after its Models block has already
                    // been attached.
                    manufacturers.add(currentManufacturer);
                    currentManufacturer = null;
                }
            } else if (isCurrentPath(modelsPath)) {
                if (currentManufacturer != null) {
                    // Passes the gathered models to the manufacturer, then clears the field so the
                    // next Models block starts fresh.
                    currentManufacturer.addModels(models);
                    models = null;
                }
            }
            break;

        default:
            break;
        }
        return true;
    }

    @Override
    public String toString() {
        return manufacturers.toString();
    }

}
