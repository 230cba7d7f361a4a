/*
 * Plain serializable holder for one record: an id, first and last names and filler text, each with
 * its own getter and setter; Node fills one per database row and stores it as a cache value.
 */
package org.jboss.jdgtests;

import java.io.Serializable;

public class TIN implements Serializable {

	    private static final long serialVersionUID = 4L;
	    private String tin;
	    private String firstname;
	    private String lastname;
		private String misctext;

	    public String getTIN() { return tin ; }
		public String getFirstName() { return firstname ; }
		public String getLastName() { return lastname ; }
		public String getMisctext() { return misctext ; }

		public void setTIN(String tin) { this.tin = tin ; }
		public void setFirstName(String firstname) { this.firstname = firstname ; }
		public void setLastName(String lastname) { this.lastname = lastname ; }
		public void setMisctext(String misctext) { this.misctext = misctext ; }


	}
