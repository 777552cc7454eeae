/*
 * Static lookup tables for a set of resources: a resource name becomes a Resource constant, and a
 * Resource plus a statement keyword (SELECT, INSERT, UPDATE, DELETE) becomes candidate path
 * templates, a base path, identifier names and renamed field names. fromName turns user text into
 * a constant, and the other public methods switch on that constant or scan the shared mapping
 * list. The only state is that list, which is filled once when the class initializes, before any
 * method can run.
 */
package ZalroRio;

import java.util.Hashtable;
import java.util.Vector;

public class ResourceRegistry
{
    /**
     * Built once at class load by buildMappings. After that it is only read, by mapFieldName.
     */
    private static Vector<ResourceMapping> resourceMappings = ResourceRegistry.buildMappings();

    public static Resource fromName(String name)
    {
        Resource resource = null;
        // Upper-casing makes the match case-insensitive, e.g. "orderItems" becomes "ORDERITEMS"
        // and yields ORDER_ITEMS. The accepted names have no underscores, so "ORDER_ITEMS" matches
        // nothing and returns null, as does any other unknown name.
        name = name.toUpperCase();

        if (name.equals("PRODUCTCATEGORIES"))
            resource = Resource.PRODUCT_CATEGORIES;
        else if (name.equals("CUSTOMERADDRESSES"))
            resource = Resource.CUSTOMER_ADDRESSES;
        else if (name.equals("PRODUCTWEBSITES"))
            resource = Resource.PRODUCT_WEBSITES;
        else if (name.equals("ORDERADDRESSES"))
            resource = Resource.ORDER_ADDRESSES;
        else if (name.equals("ORDERCOMMENTS"))
            resource = Resource.ORDER_COMMENTS;
        else if (name.equals("PRODUCTIMAGES"))
            resource = Resource.PRODUCT_IMAGES;
        else if (name.equals("ORDERITEMS"))
            resource = Resource.ORDER_ITEMS;
        else if (name.equals("CUSTOMERS"))
            resource = Resource.CUSTOMERS;
        else if (name.equals("INVENTORY"))
            resource = Resource.INVENTORY;
        else if (name.equals("ORDERS"))
            resource = Resource.ORDERS;
        else if (name.equals("PRODUCTS"))
            resource = Resource.PRODUCTS;

        return resource;
    }

    public static String[] getIdentifiers(Resource resource)
    {
        // This empty default is returned both for null and for every resource without a case
        // below, e.g. ORDERS gives a zero-length array.
        String[] result = new String[0];
        if (resource == null)
            return result;
        switch (resource)
        {
            case CUSTOMER_ADDRESSES:
                result = new String[] { "customerid" }; break;
            case PRODUCT_CATEGORIES:
            case PRODUCT_WEBSITES:
                result = new String[] { "productid" }; break;
            case PRODUCT_IMAGES:
                // These names match the {productid} and {storeid} placeholders in the
                // PRODUCT_IMAGES templates from getPaths.
                result = new String[] { "productid", "storeid" }; break;
        }
        return result;
    }

    public static String getBasePath(Resource resource)
    {
        String result = "/json";
        if (resource == null)
            return result;
        switch (resource)
        {
            // Only these three top-level resources get the wildcard path. A null resource and all
            // other resources get plain "/json".
            case CUSTOMERS: case PRODUCTS: case ORDERS:
                result = "/json/*"; break;
            default:
                result = "/json"; break;
        }
        return result;
    }

    private static Vector<ResourceMapping> buildMappings()
    {
        Vector<ResourceMapping> result = new Vector<ResourceMapping>();
        Hashtable<String, String> map = null;

        // Only PRODUCTS has renames. The targets match the {category_id} and {store_id}
        // placeholders in its getPaths templates.
        map = new Hashtable<String, String>();
        map.put("categoryid", "category_id");
        map.put("storeid", "store_id");
        result.add(new ResourceMapping(Resource.PRODUCTS, map));

        return result;
    }

    /**
     * Linear scan for the first mapping whose resource matches and whose map holds the lower-cased
     * field name. Returns "" when there is no rename, e.g. (PRODUCTS, "StoreID") gives "store_id",
     * while (ORDERS, "storeid") or a null resource gives "".
     */
    public static String mapFieldName(Resource resource, String fieldName)
    {
        String result = "";
        for (int i = 0; i < ResourceRegistry.resourceMappings.size(); i++)
        {
            ResourceMapping mapping = ResourceRegistry.resourceMappings.get(i);
            if (mapping.resource.equals(resource))
            {
                if (mapping.fieldMap.containsKey(fieldName.toLowerCase()))
                {
                    result = (String)mapping.fieldMap.get(fieldName.toLowerCase());
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Returns candidate templates for one resource and keyword, with the keyword compared ignoring
     * case. Where several are listed, the most specific come first and the bare collection comes
     * last. A keyword with no branch yields an empty array.
     */
    public static String[] getPaths(Resource resource, String keyword)
    {
        String[] result = new String[0];
        if (resource == null)
            return result;
        switch (resource)
        {
            case CUSTOMER_ADDRESSES:
                // CUSTOMER_ADDRESSES is the one case with a catch-all else. Any keyword other than
                // SELECT or INSERT, including an unrecognized one, gets the entity_id path.
                if (StringUtils.equalsIgnoreCase(keyword, "SELECT"))
                    result = new String[] { "customers/{customerid}/addresses", "customers/addresses/{entity_id}" };
                else if (StringUtils.equalsIgnoreCase(keyword, "INSERT"))
                    result = new String[] { "customers/{customerid}/addresses" };
                else
                    result = new String[] { "customers/addresses/{entity_id}" };
                break;
            case PRODUCT_CATEGORIES:
                // SELECT and INSERT share the collection path, and DELETE targets one category.
                // UPDATE falls through to the empty default.
                if (StringUtils.equalsIgnoreCase(keyword, "SELECT") || StringUtils.equalsIgnoreCase(keyword, "INSERT"))
                    result = new String[] { "products/{productid}/categories" };
                else if (StringUtils.equalsIgnoreCase(keyword, "DELETE"))
                    result = new String[] { "products/{productid}/categories/{category_id}" };
                break;
            case PRODUCT_WEBSITES:
                if (StringUtils.equalsIgnoreCase(keyword, "SELECT") || StringUtils.equalsIgnoreCase(keyword, "INSERT"))
                    result = new String[] { "products/{productid}/websites" };
                else if (StringUtils.equalsIgnoreCase(keyword, "DELETE"))
                    result = new String[] { "products/{productid}/websites/{website_id}" };
                break;
            case PRODUCT_IMAGES:
                if (StringUtils.equalsIgnoreCase(keyword, "SELECT"))
                    result = new String[] { "products/{productid}/images/{id}/store/{storeid}", "products/{productid}/images/{id}", "products/{productid}/images/store/{storeid}", "products/{productid}/images" };
                else if (StringUtils.equalsIgnoreCase(keyword, "INSERT"))
                    result = new String[] { "products/{productid}/images/store/{storeid}", "products/{productid}/images" };
                else if (StringUtils.equalsIgnoreCase(keyword, "UPDATE") || StringUtils.equalsIgnoreCase(keyword, "DELETE"))
                    result = new String[] { "products/{productid}/images/{id}/store/{storeid}", "products/{productid}/images/{id}" };
                break;
            case CUSTOMERS:
                if (StringUtils.equalsIgnoreCase(keyword, "SELECT"))
                    result = new String[] { "customers/{entity_id}", "customers" };
                else if (StringUtils.equalsIgnoreCase(keyword, "INSERT"))
                    result = new String[] { "customers" };
                else if (StringUtils.equalsIgnoreCase(keyword, "UPDATE") || StringUtils.equalsIgnoreCase(keyword, "DELETE"))
                    result = new String[] { "customers/{entity_id}" };
                break;
            case PRODUCTS:
                if (StringUtils.equalsIgnoreCase(keyword, "SELECT"))
                    result = new String[] { "products/{entity_id}", "products?category_id={category_id}", "products" };
                else if (StringUtils.equalsIgnoreCase(keyword, "INSERT"))
                    result = new String[] { "products" };
                else if (StringUtils.equalsIgnoreCase(keyword, "UPDATE"))
                    result = new String[] { "products/{entity_id}/store/{store_id}", "products/{entity_id}" };
                else if (StringUtils.equalsIgnoreCase(keyword, "DELETE"))
                    result = new String[] { "products/{entity_id}" };
                break;
            case ORDERS:
                // Orders, order addresses, comments and items define only SELECT. Every other
                // keyword returns an empty array for them.
                if (StringUtils.equalsIgnoreCase(keyword, "SELECT"))
                    result = new String[] { "orders/{entity_id}", "orders" };
                break;
            case INVENTORY:
                // INVENTORY has no INSERT templates, so INSERT returns an empty array.
                if (StringUtils.equalsIgnoreCase(keyword, "SELECT"))
                    result = new String[] { "stockitems/{item_id}", "stockitems" };
                else if (StringUtils.equalsIgnoreCase(keyword, "UPDATE") || StringUtils.equalsIgnoreCase(keyword, "DELETE"))
                    result = new String[] { "stockitems/{item_id}" };
                break;
            case ORDER_ADDRESSES:
                if (StringUtils.equalsIgnoreCase(keyword, "SELECT"))
                    result = new String[] { "orders/{orderid}/addresses/{address_type}", "orders/{orderid}/addresses" };
                break;
            case ORDER_COMMENTS:
                if (StringUtils.equalsIgnoreCase(keyword, "SELECT"))
                    result = new String[] { "orders/{orderid}/comments" };
                break;
            case ORDER_ITEMS:
                if (StringUtils.equalsIgnoreCase(keyword, "SELECT"))
                    result = new String[] { "orders/{order_id}/items" };
                break;
        }
        return result;
    }

    /**
     * Pairs a resource with a raw Hashtable from lower-case source field names to target names.
     * Because the table is raw, mapFieldName casts each value back to String.
     */
    public static class ResourceMapping
    {
        public Resource resource;
        public Hashtable fieldMap;

        public ResourceMapping(Resource resource, Hashtable fieldMap)
        {
            this.fieldMap = fieldMap;
            this.resource = resource;
        }
    }

    /**
     * Constant names contain underscores. fromName accepts the underscore-free form, while byName
     * needs the exact constant name.
     */
    public enum Resource
    {
        CUSTOMER_ADDRESSES,
        CUSTOMERS,
        INVENTORY,
        ORDER_ADDRESSES,
        ORDER_COMMENTS,
        ORDER_ITEMS,
        ORDERS,
        PRODUCT_CATEGORIES,
        PRODUCT_IMAGES,
        PRODUCTS,
        PRODUCT_WEBSITES;

        public static final Resource[] getAll()
        {
            // values() already builds a new array, and clone makes one more copy, so callers can
            // change the result freely.
            return Resource.values().clone();
        }

        public static Resource byName(String name)
        {
            // Enum.valueOf matches case-sensitively, e.g. "ORDER_ITEMS" works but "orderitems"
            // throws IllegalArgumentException, and a null name throws NullPointerException.
            return Enum.valueOf(Resource.class, name);
        }
    }
}
