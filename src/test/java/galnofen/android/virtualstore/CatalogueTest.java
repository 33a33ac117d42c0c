/*
 * Checks that the store builds its catalogue from the envars that StoreTestBase sets, then adds
 * Play's local prices. The first test reads products and packages straight from envars. It then
 * waits for the Play plugin to cache its listings before querying them. The second test calls the
 * price parser directly through an anonymous subclass.
 */
package galnofen.android.virtualstore;

import static org.junit.Assert.*;

import java.util.List;

import org.junit.Test;

import galnofen.android.Galnofen;
import galnofen.android.extensions.VirtualStoreModule;
import galnofen.android.iap.google.impl.util.IabHelper;
import galnofen.android.plugins.GoogleiapPlugin;
import galnofen.android.virtualstore.impl.data.IapAppStoreInfo;
import galnofen.android.virtualstore.impl.plugin.interfaces.IapPlugin;

public class CatalogueTest extends StoreTestBase {

	@SuppressWarnings("unchecked")
	@Test
	public void productsAndPackagesFromEnvarsAndTheStoresLocalPrices() throws Exception {
		IabHelper.testSkuDetails("inapp", "{'productId': 'sku.gold', 'price': '€0,89', 'title': 'Gold (Game)', 'price_currency_code': 'EUR', 'price_amount_micros': 890000}");
		VirtualStoreModule store = bootStore();
		assertEquals(ProductType.Consumable, store.getProduct("gold").getType());
		// gold, vip and club from CATALOGUE.
		assertEquals(3, store.getProducts().size());
		ProductPackage gold = store.getProductPackage("gold_100");
		assertEquals(100, gold.getProductPackageBundles().get(0).getQuantity());
		// The envars string "$0.99 USD" gives "0.99"; Play's price does not replace it.
		assertEquals("0.99", gold.getPrice().getValue());
		assertEquals("vip_pass", store.getProductPackages(new ProductPackageQuery().sections("perks")).get(0).getPackageId());

		await(() -> { // the plugin caches Play's listings on a pool thread after setup
			try {
				IapPlugin play = Galnofen.getInstance().getPluginManager().getPlugin("googleiap");
				return play.getIapAppStoreInfo("gold_100") != null;
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		listen(VirtualStoreCallback.class);
		store.queryProductPackages(new ProductPackageQuery());
		List<ProductPackage> list = (List<ProductPackage>) awaitCall("onProductPackagesQuery")[0];
		// The order follows the envars "order" fields 1, 2, 3, not the order of the map's keys.
		assertEquals("[vip_pass, gold_100, club_month]", list.stream().map(ProductPackage::getPackageId).toList().toString());
		IapAppStoreInfo info = (IapAppStoreInfo) list.get(1).getAppStoreInfo();
		// Only sku.gold has Play details, so gold_100 at index 1 carries them: 890000 micros read
		// as 0.89 EUR.
		assertEquals("€0,89", info.getLocalPriceWithCurrency());
		assertEquals("EUR", info.getCurrency());
		assertEquals(0.89, info.getPrice(), 1e-9);
		store.queryProducts("gold", "nope");
		// awaitCall returns the first recorded onProductsQuery both times, so both lines check the
		// same reply: "nope" is dropped and only gold is left.
		assertEquals("gold", ((List<Product>) awaitCall("onProductsQuery")[0]).get(0).getProductId());
		assertEquals(1, ((List<?>) awaitCall("onProductsQuery")[0]).size());
	}

	@Test
	public void aStorePriceWithADecimalCommaKeepsItsCents() {
		// An anonymous subclass gives the test a way to reach getPriceAndCurrency.
		var play = new GoogleiapPlugin() {
			String[] read(String price) {
				return getPriceAndCurrency(price);
			}
		};
		// Returns the symbol, then the amount, with the decimal comma turned into a point.
		assertArrayEquals(new String[] {"€", "0.89"}, play.read("€0,89"));
	}
}
