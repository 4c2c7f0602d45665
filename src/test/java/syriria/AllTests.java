package syriria;

import junit.framework.Test;
import junit.framework.TestSuite;

public class AllTests {
	/**
	 * @return the suite of tests being tested
	 */
	public static Test suite() {
		TestSuite suite = new TestSuite("Test for syriria");
		
		// Only Sanity and Constants run in this suite; BitsOptimizations is not added.
		suite.addTestSuite(Sanity.class);
		
		suite.addTestSuite(Constants.class);
		
		return suite;
	}

}
