package backend;

/** The backend replacement's device endpoints (diagnostics, pre-order). */
final class Devices {

	private Devices() {
	}

	static void register(Backend backend) {
	}
}
