/*
 * Lists the kinds of items a statement can address, each paired with a label that may differ from
 * the constant's name. getType maps a label back to its constant by scanning every constant, so
 * lookup goes by label rather than by name.
 */
package com.draleto.xray.data.viewlet;

public enum ItemType {
  SOURCE("Source"),
  GEOLOCATION("GeoLocation"),
  /**
   * The label differs from the constant name, so valueOf("Address") would throw where
   * getType("Address") returns NETADDRESS.
   */
  NETADDRESS("Address"),
  SERVER("Server"),
  PROCESS("Process"),
  APPSERVER("AppServer"),
  APPLICATION("Application"),
  SRC_USER("SourceUser"),
  RUNTIME("Runtime"),
  VIRTUAL_SOURCE("VirtualSource"),
  NETWORK("Network"),
  DEVICE("Device"),
  DATACENTER("DataCenter"),
  GENERIC_SOURCE("GenericSource"),
  EVENT("Event"),
  ACTIVITY("Activity"),
  RESOURCE("Resource"),
  SET("Set"),
  SNAPSHOT("Snapshot"),
  DICTIONARY("Dictionary"),
  RELATIVE("Relative"),
  VARIABLE("Variable"),
  TOPIC("Topic"),
  IPLOCATION("IpLocation"),
  ENUMERATION("Enumeration"),
  ITEM_TYPE("Item"),
  VALUE("Value"),
  FIELD_TYPE("Field"),
  USER("User"),
  ORGANIZATION("Organization"),
  TEAM("Team"),
  REPOSITORY("Repository"),
  ACCESS_TOKEN("AccessToken"),
  WORDCOUNT("Word"),
  JOB("Job"),
  LOG("Log"),
  PROVIDER("Provider"),
  ACTION("Action"),
  TRIGGER("Trigger"),
  INDATA_RULES("InputDataRules"),
  BAYES_FIELDS("BayesSourceFields"),
  PARAMETER("Parameter"),
  KEYWORD("Keyword"),
  FUNCTION("Function"),
  PROVIDERTYPE("ProviderType"),
  QUERY("Query"),
  MACRO_CLASS("MacroClass"),
  MACRO("Macro"),
  FEATURE("Feature"),
  STREAM_SESSION("StreamingSession"),
  CLIENT_SESSION("ClientSession"),
  SUBSCRIPTION("Subscription"),
  LICENSE("License"),
  QUOTA_USAGE("QuotaUsage"),
  VIEW_TEMPLATE("ViewTemplate"),
  VIEW("View"),
  ML_MODEL("MLModel"),
  DATASET("Dataset"),
  VOLUME("Volume"),
  /**
   * Here the label equals the constant name, unlike most other entries.
   */
  ITEM_VAR_PARAM("ITEM_VAR_PARAM");		
	
  private String label;
	
  private ItemType(String label) {
	  this.label = label;
  }
	
  /**
   * Returns null for a null, empty or unmatched label instead of throwing; matching is exact and
   * case-sensitive, so "server" finds nothing while "Server" gives SERVER.
   */
  public static ItemType getType(String label)
  {
	  if(label == null || label.isEmpty())
	  {
		  return null;
	  }
	  
	  for(ItemType type : ItemType.values())
	  {
		  if(type.label.equals(label)) return type;
	  }
	  
	  return null;
  }

  public String getLabel() {
	    return label;
  }

}
