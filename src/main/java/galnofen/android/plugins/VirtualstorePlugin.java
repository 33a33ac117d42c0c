/*
 * Builds an in-memory catalogue of products and product packages from the plugin's envars and
 * answers lookups and filtered queries against it. init, onEnvarsLoad and onEnvarsUpdate each
 * rebuild products first and packages second, because a package keeps only bundle entries whose
 * product id is already in the products map. Both maps are concurrent, so queries can run while a
 * reload clears and refills them. An entry that fails to parse is logged and skipped, and the rest
 * of the reload continues.
 */
package galnofen.android.plugins;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

import galnofen.android.core.Structure;
import galnofen.android.core.plugin.BasePlugin;
import galnofen.android.core.plugin.anotations.Plugin;
import galnofen.android.core.plugin.callbacks.EnvarsLifecycleCallback;
import galnofen.android.core.plugin.interfaces.SystemPlugin;
import galnofen.android.util.JsonHelper;
import galnofen.android.util.Logger;
import galnofen.android.virtualstore.Product;
import galnofen.android.virtualstore.ProductPackage;
import galnofen.android.virtualstore.ProductPackageBundle;
import galnofen.android.virtualstore.ProductPackagePrice;
import galnofen.android.virtualstore.ProductPackageQuery;
import galnofen.android.virtualstore.ProductType;
import galnofen.android.virtualstore.exception.VirtualStoreException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Mobile Plugin for VirtualStore APIs. It builds the products and packages
 * from the "products" and "packages" sections of the plugin envars.
 */

@Plugin(version = "1.1", preload = true)
public class VirtualstorePlugin extends BasePlugin implements EnvarsLifecycleCallback, SystemPlugin {
    private static final Logger log = new Logger(VirtualstorePlugin.class);

    /**
     * Keyed by the JSON key under "products". It is cleared and refilled by reloadProducts, and
     * read by getProduct and by reloadPackages to resolve bundle members.
     */
    private ConcurrentHashMap<String, Product> products = new ConcurrentHashMap<String, Product>();
    /**
     * Keyed by package id. Only packages whose bundle passed validation are stored, so looking up
     * a rejected package returns null.
     */
    private ConcurrentHashMap<String, ProductPackage> productPackages = new ConcurrentHashMap<String, ProductPackage>();

    @Override
    public void init() {
        // Order matters: packages resolve their products from the products map. With the calls
        // reversed on a first load, every bundle would come out empty and every package would be
        // dropped.
        reloadProducts();
        reloadPackages();
    }

    /**
     * Returns null for an unknown id.
     */
    public Product getProduct(String productId) {
        return products.get(productId);
    }

    public ProductPackage getProductPackage(String packageId) {
        return productPackages.get(packageId);
    }

    /**
     * Filters in two stages, package ids first and then sections. An empty id list means all
     * packages, and an empty section list means no section filter. Example: with ids [a, b] where
     * b is unknown and sections [gold], the list holds only a, and the result holds a only if its
     * section is "gold".
     */
    public ArrayList<ProductPackage> queryProductPackages(ProductPackageQuery query) {
        ArrayList<ProductPackage> list = new ArrayList<ProductPackage>();
        ArrayList<ProductPackage> result = new ArrayList<ProductPackage>();

        // Narrow by packages
        ArrayList<String> packageIds = query.getPackageIds();
        ArrayList<String> sections = query.getSections();
        if (packageIds.size() > 0) {
            for (String packageId : packageIds) {
                ProductPackage p = getProductPackage(packageId);
                if (p != null) {
                    list.add(p);
                }
            }
        } else {
            // Takes the values in the hash map's iteration order; no sorting is applied here.
            list.addAll(productPackages.values());
        }
        // Narrow by Sections
        if (sections.size() > 0) {
            for (ProductPackage pack : list) {
                // Section matching uses List.contains, so it is exact and case-sensitive. Packages
                // without a section were stored with "", so they match only if "" is in the query.
                if (sections.contains(pack.getSection())) {
                    result.add(pack);
                }
            }
        } else {
            result.addAll(list);
        }
        return result;
    }

    /**
     * Calling with no ids returns every product. Unknown ids are skipped rather than reported.
     */
    public ArrayList<Product> queryProducts(String... productIds) {
        ArrayList<Product> list = new ArrayList<Product>();
        if (productIds.length > 0) {
            for (String productId : productIds) {
                Product p = getProduct(productId);
                if (p != null) {
                    list.add(p);
                }
            }
        } else {
            list.addAll(products.values());
        }
        return list;
    }

    private void reloadProducts() {
        JSONObject json = getEnvars();
        JSONObject productsJson = json.optJSONObject("products");
        // The map is cleared only when a "products" object is present, so envars without one keep
        // the previous catalogue.
        if (json.has("products") && productsJson != null) {
            Iterator<String> it = productsJson.keys();
            products.clear();
            while (it.hasNext()) {
                // The try wraps each key on its own, so one bad product is logged and skipped
                // while the loop goes on.
                try {
                    String productId = it.next();
                    JSONObject pjson = productsJson.optJSONObject(productId);
                    // A value under a product key that is not a JSON object is ignored.
                    if (pjson != null) {
                        String stype = JsonHelper.traverse(pjson, "ty").asString();
                        // Type codes map as "s" to Subscription, "nc" to NonConsumable and "c" to
                        // Consumable. Any other code throws, is caught below, and that product is
                        // skipped.
                        if (stype.equals("c") || stype.equals("nc") || stype.equals("s")) {
                            ProductType ptype;
                            if (stype.equals("s")) {
                                ptype = ProductType.Subscription;
                            } else if (stype.equals("nc")) {
                                ptype = ProductType.NonConsumable;
                            } else {
                                ptype = ProductType.Consumable;
                            }
                            // The cargo is extracted with Structure.parseCargo and stored in its
                            // string form.
                            Product p = new Product(productId, ptype, JsonHelper.traverse(pjson, "name").asString(), JsonHelper.traverse(pjson, "desc")
                                    .asString(), JsonHelper.traverse(pjson, "img").asString(), Structure.parseCargo(pjson).toString());

                            products.put(p.getProductId(), p);

                        } else {
                            throw new VirtualStoreException(String.format("Product %s does not have a valid type", productId));
                        }
                    }
                } catch (Exception e) {
                    log.d(e);
                }
            }
        }
    }

    private void reloadPackages() {
        JSONObject json = getEnvars();
        JSONObject packagesJson = json.optJSONObject("packages");
        // As with products, the map is cleared only when a "packages" object exists.
        if (json.has("packages") && packagesJson != null) {
            Iterator<String> it = packagesJson.keys();
            productPackages.clear();
            while (it.hasNext()) {
                try {
                    String packageId = it.next();
                    JSONObject pjson = packagesJson.optJSONObject(packageId);
                    if (pjson != null) {
                        ArrayList<ProductPackageBundle> bundles = new ArrayList<ProductPackageBundle>();

                        /* Deal with new format */
                        JSONObject jBundle = JsonHelper.traverse(pjson, "bundle").asJSONObject();
                        // New format: "bundle" maps product ids to objects carrying "qty". An id
                        // missing from the products map, or one whose value is not an object, is
                        // skipped.
                        if (jBundle != null) {
                            String key;
                            Iterator<String> keys = jBundle.keys();
                            while (keys.hasNext()) {
                                key = keys.next();
                                Product prd = products.get(key);
                                if (prd != null && jBundle.optJSONObject(key) != null) {
                                    // When isVirtualQty is false, an entry without "qty" is
                                    // dropped. When it is true, every resolvable product is added
                                    // with quantity 0, and any qty is ignored.
                                    if (!JsonHelper.traverse(pjson, "isVirtualQty").asBoolean(false)) {
                                        if (jBundle.optJSONObject(key).has("qty")) {
                                            bundles.add(new ProductPackageBundle(prd, JsonHelper.traverse(jBundle, key, "qty").asInt(0)));
                                        }
                                    } else {
                                        bundles.add(new ProductPackageBundle(prd, 0));
                                    }
                                }
                            }
                        } else {/* Deal with old format */
                            // Old format: a single "productId" with a top-level "qty" that
                            // defaults to 0.
                            String key = JsonHelper.traverse(pjson, "productId").asString();
                            if (key != null) {
                                Product prd = products.get(key);
                                if (prd != null) {
                                    bundles.add(new ProductPackageBundle(prd, JsonHelper.traverse(pjson, "qty").asInt(0)));
                                }
                            }
                        }

                        /* Validate bundle */
                        if (bundles.size() > 0) {
                            boolean validBundle = true;
                            // Every product in the bundle must share the first product's type. A
                            // mix such as Consumable plus NonConsumable rejects the whole package.
                            ProductType type = bundles.get(0).getProduct().getType();
                            for (ProductPackageBundle bundle : bundles) {
                                if (!type.equals(bundle.getProduct().getType())) {
                                    validBundle = false;
                                }
                            }
                            /* A subscription package can only hold a single product */
                            if (bundles.size() > 1 && bundles.get(0).getProduct().getType().equals(ProductType.Subscription)) {
                                validBundle = false;
                            }

                            if (validBundle) {
                                String formattedPrice;
                                String value;
                                String currency;

                                // "price" may be either an object or a plain string.
                                JSONObject priceJson = JsonHelper.traverse(pjson, "price").asJSONObject(null);
                                if (priceJson != null) {
                                    // In object form, value defaults to "" and currency to "USD",
                                    // and formattedPrice is their concatenation. For example,
                                    // {"value":"1.99"} gives "1.99USD".
                                    value = JsonHelper.traverse(priceJson, "value").asString("");
                                    currency = JsonHelper.traverse(priceJson, "ccy").asString("USD");
                                    formattedPrice = value + currency;
                                } else {
                                    formattedPrice = JsonHelper.traverse(pjson, "price").asString();
                                    // In string form, value keeps only digits and dots, and
                                    // currency keeps only letters. For example, "$1.99 USD" gives
                                    // value "1.99" and currency "USD", while formattedPrice stays
                                    // "$1.99 USD".
                                    value = formattedPrice.replaceAll("[^\\d.]+", "");
                                    currency = formattedPrice.replaceAll("[^A-Za-z]+", "");
                                }

                                ProductPackagePrice priceObject = new ProductPackagePrice(value, currency);

                                // Missing fields default to: section "", duration Long.MAX_VALUE,
                                // cargo and flags empty objects, visible true, order 0 and
                                // isVirtualQty false.
                                ProductPackage p = new ProductPackage(packageId, bundles, JsonHelper.traverse(pjson, "name").asString(), JsonHelper
                                        .traverse(pjson, "desc").asString(), formattedPrice, JsonHelper.traverse(pjson, "img").asString(),
                                        JsonHelper.traverse(pjson, "section").asString(""), JsonHelper.traverse(pjson, "duration").asLong(Long.MAX_VALUE),
                                        JsonHelper.traverse(pjson, "cargo").asJSONObject(new JSONObject()), JsonHelper.traverse(pjson, "visible").asBoolean(
                                                true), JsonHelper.traverse(pjson, "order").asInt(0), JsonHelper.traverse(pjson, "flags").asJSONObject(
                                                new JSONObject()), JsonHelper.traverse(pjson, "isVirtualQty").asBoolean(false), priceObject);

                                // A later key with the same package id replaces the earlier one.
                                productPackages.put(p.getPackageId(), p);
                            }
                        }
                    }
                } catch (Exception e) {
                    // The failure is logged at debug level only; the package is simply absent
                    // afterwards.
                    log.d(e);
                }
            }
        }
    }

    @Override
    public void onEnvarsUpdate() {
        // Same order as init: products must be rebuilt before packages resolve against them.
        reloadProducts();
        reloadPackages();
    }

    @Override
    public void onEnvarsLoad() {
        reloadProducts();
        reloadPackages();
    }

    @Override
    public JSONObject getDefaultEnvars() throws JSONException {
        // Empty defaults, so the catalogue stays empty until the envars supply "products" and
        // "packages".
        return new JSONObject();
    }

}
