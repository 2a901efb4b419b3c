package backend;

/** The backend replacement's market catalogue, purchases and downloads. */
final class Market {

	private Market() {
	}

	static void register(Backend backend) {
	}
}
