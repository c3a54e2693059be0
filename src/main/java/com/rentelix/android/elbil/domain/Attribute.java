package com.rentelix.android.elbil.domain;

import java.io.Serializable;

/**
 * Domain model for an attribute. Every attribute has these data.
 */
public class Attribute implements Serializable {

	/**
	 * Keep this value fixed while fields stay compatible; changing it makes previously serialized
	 * instances fail to deserialize.
	 */
	private static final long serialVersionUID = 5781402615913534071L;
	
	/**
	 * ID of the attribute.
	 */
	public int attrtypeid;
	
	/**
	 * ID of the current value of the attribute.
	 * @see	attrname
	 * @see	attrtypeid
	 */
	public int attrvalid;
	
	/**
	 * Name of the attribute.
	 * @see	attrval
	 * @see	attrtypeid
	 */
	public String attrname;
	
	/**
	 * Translated value of the attribute.
	 * @see	attrval
	 * @see	attrtypeid
	 */
	public String trans;

	/**
	 * Value of the attribute, without translation.
	 */
	public String attrval;
}
