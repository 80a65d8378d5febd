package no.nordicsemi.android.log;

/**
 * Inner-class that wraps the Manifest constants.
 */
public final class Manifest {

	/** Inner-class that wraps the permission constants. */
	public static final class permission {

		/**
		 * Permission to writing and reading from the Log content provider.
		 */
		public static final String LOG = "no.nordicsemi.android.LOG";
	}

}
