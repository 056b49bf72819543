/*
 * Static helpers that read and write JCR node properties under a bamboo: prefix and convert
 * between nodes, values and plain Java types. The typed getters add the prefix to a bare property
 * name; getString, getDate and getBinary pass jcr: names through unchanged. Those getters log
 * repository errors as warnings and fall back to a default such as an empty string, empty array,
 * 0, false or null, so callers never handle a checked exception from them. setProperty(Node,
 * String, Object) compares a new value with what is stored and writes only on change, relying on
 * getStrings, getDates and getValueArray. The reference helpers turn nodes into weak-reference
 * values and follow weak references back to the nodes that hold them.
 */
package au.com.priritra.bamboo.utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.jcr.Binary;
import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.Property;
import javax.jcr.PropertyIterator;
import javax.jcr.RepositoryException;
import javax.jcr.Value;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.jackrabbit.value.ValueFactoryImpl;

public class NodeUtils {

	private static final Log LOG = LogFactory.getLog(NodeUtils.class);
	
	/**
	 * Drains the iterator into a list in iteration order; a null iterator gives an empty list. The
	 * iterator is consumed and cannot be reused afterwards.
	 */
	public static List<Node> getList(NodeIterator nodeIterator) {
		
		List<Node> list = new ArrayList<Node>();
		
		if (nodeIterator != null) {
			
			while (nodeIterator.hasNext()) {
				
				Node node = (Node) nodeIterator.nextNode();
				list.add(node);
				
			}
		}
		
		return list;
	}
	
	/**
	 * Collects the node that owns each property, not the properties themselves, so two properties
	 * on one node add that node twice. Any repository error is rethrown as an unchecked exception.
	 */
	public static List<Node> getList(PropertyIterator propertyIterator) {
		
		List<Node> list = new ArrayList<Node>();
		
		if (propertyIterator != null) {
			
			while (propertyIterator.hasNext()) {
				Property property = (Property) propertyIterator.next();
				try {
					list.add(property.getParent());
				} catch (RepositoryException e) {
					throw new RuntimeException(e);
				}
				
			}
			
		}
		
		return list;
	}
		
	/**
	 * Wraps the node as a weak reference value (the true flag), which stores a link without
	 * enforcing referential integrity on the target. A null node gives null.
	 */
	public static Value getValue(Node node) {
		
		Value value = null;
		
		if (node != null) {
			try {
				value = ValueFactoryImpl.getInstance().createValue(node, true);
				
			} catch (RepositoryException re) {
				throw new RuntimeException(re);
			}
		}
			
		return value;
	}	
	
	/**
	 * Applies the same weak-reference conversion to each node in list order. A null list gives an
	 * empty array, and the first node that fails aborts the whole call with an unchecked
	 * exception.
	 */
	public static Value[] getValueArray(List<Node> list) {
		
		List<Value> values = new ArrayList<Value>();
		
		if (list != null) {
			
			if (list.iterator() != null) {
				
				Iterator<Node> it = list.iterator();
				
				while (it.hasNext()) {
				
					try {
						Node node = (Node) it.next();
						Value value = ValueFactoryImpl.getInstance().createValue(node, true);
						values.add(value);
						
					} catch (RepositoryException re) {
						throw new RuntimeException(re);
					}
				}
			}	
		}		
		
		//create the array
		Value[] valueArray = new Value[values.size()];
		for (int i = 0; i < values.size(); i++) {
			valueArray[i] = (Value) values.get(i);
		}		
		
		return valueArray;
		
	}
	
	/**
	 * Each Date becomes a DATE value through a Calendar in the default time zone, and only the
	 * instant is kept. A null array gives an empty array.
	 */
	public static Value[] getValueArray(Date[] list) {
		
		List<Value> values = new ArrayList<Value>();
		
		if (list != null) {
			
			for (int i = 0; i < list.length; i++) {
				
				Calendar cal = Calendar.getInstance();
				cal.setTime(list[i]);				
				Value value = ValueFactoryImpl.getInstance().createValue(cal);
				values.add(value);
			}
		}		
		
		//create the array
		Value[] valueArray = new Value[values.size()];
		for (int i = 0; i < values.size(); i++) {
			valueArray[i] = (Value) values.get(i);
		}		
		
		return valueArray;
		
	}	
	
	/**
	 * Names that start with jcr: are read as given; any other name gets the bamboo: prefix, so
	 * "title" reads bamboo:title. A null node, a missing property and a logged repository error
	 * all give an empty string, so callers cannot tell these cases apart.
	 */
	public static String getString(Node node, String propertyName) {
		
		String value = "";
		
		if (node != null) {
			
			try {
				
				if (StringUtils.startsWith(propertyName, "jcr:")) {
					
					if (node.hasProperty(propertyName)) {
						value = node.getProperty(propertyName).getString();
					}
					
				} else {
					
					if (node.hasProperty("bamboo:" + propertyName)) {
						value = node.getProperty("bamboo:" + propertyName).getString();
					}
				}
				
			} catch (RepositoryException e) {
				LOG.warn(e);
			}
				
		}
		
		return value;
	}
	
	/**
	 * Always adds the bamboo: prefix and has no jcr: case. It handles single- and multi-valued
	 * properties alike: a single value becomes a one-element array and a missing property gives an
	 * empty array. If an error occurs part-way through, the values read so far are kept.
	 */
	public static String[] getStrings(Node node, String propertyName) {
		
		List<String> valueList = new ArrayList<String>();
		
		if (node != null) {
			
			try {
				
				if (node.hasProperty("bamboo:" + propertyName)) {
					
					Property property = node.getProperty("bamboo:" + propertyName); 
					
					if (property.isMultiple()) {

						Value[] values = property.getValues();	
						
						for (Value value : values) {
							valueList.add(value.getString());
						}
						
					} else {
						valueList.add(property.getValue().getString());
					}
					
				}
				
			} catch (RepositoryException e) {
				LOG.warn(e);
			}
					
		}
		
		return valueList.toArray(new String[0]);
	}
	
	/**
	 * Reads a child node, whose name is used as given with no prefix, and maps each of its
	 * properties to its string value. Keys are the property names with bamboo: removed, so
	 * bamboo:street becomes street, while names in other namespaces such as jcr:primaryType keep
	 * their full form.
	 */
	public static Map<String, String> getMap(Node node, String attributeName) {
		
		Map<String, String> valueMap = new HashMap<String, String>();
		
		if (node != null) {
			
			try {
				
				if (node.hasNode(attributeName)) {
					
					Node attributeNode = node.getNode(attributeName);
					
					if (attributeNode != null) {
						
						PropertyIterator propIt = attributeNode.getProperties();
						
						while (propIt.hasNext()) {
						    Property prop = propIt.nextProperty();
						    valueMap.put(prop.getName().replace("bamboo:", ""), prop.getString());
						}
					}					
				}
				
			} catch (RepositoryException e) {
				LOG.warn(e);
			}
					
		}
		
		return valueMap;
	}

	/**
	 * Uses the same prefix rule as getString. Gives null when the node or property is missing or
	 * the read fails.
	 */
	public static Date getDate(Node node, String propertyName) {
		
		Date value = null;
		
		if (node != null) {					
			
			try {
				
				if (StringUtils.startsWith(propertyName, "jcr:")) {
					
					if (node.hasProperty(propertyName)) {
						value = node.getProperty(propertyName).getDate().getTime();
					}
					
				} else {
					
					if (node.hasProperty("bamboo:" + propertyName)) {
						value = node.getProperty("bamboo:" + propertyName).getDate().getTime();
					}					
				}
				
			} catch (RepositoryException e) {
				LOG.warn(e);
			}
				
		}
		
		return value;
	}	
	
	/**
	 * Date counterpart of getStrings: bamboo: is always added, and both single- and multi-valued
	 * properties give an array.
	 */
	public static Date[] getDates(Node node, String propertyName) {
		
		List<Date> valueList = new ArrayList<Date>();
		
		if (node != null) {
			
			try {
				
				if (node.hasProperty("bamboo:" + propertyName)) {
					
					Property property = node.getProperty("bamboo:" + propertyName); 
					
					if (property.isMultiple()) {

						Value[] values = property.getValues();	
						
						for (Value value : values) {
							valueList.add(value.getDate().getTime());
						}
						
					} else {
						valueList.add(property.getValue().getDate().getTime());
					}
					
				}
				
			} catch (RepositoryException e) {
				LOG.warn(e);
			}
					
		}
		
		return valueList.toArray(new Date[0]);
	}
	
	/**
	 * Defaults to 0 when the property is absent or cannot be read as a long, so a stored 0 and a
	 * missing value look the same.
	 */
	public static long getLong(Node node, String propertyName) {
		
		long value = 0;
		
		if (node != null) {					
			
			try {
				
				if (node.hasProperty("bamboo:" + propertyName)) {
					value = node.getProperty("bamboo:" + propertyName).getLong();
				}
				
			} catch (RepositoryException e) {
				LOG.warn(e);
			}
				
		}
		
		return value;
	}	
	
	/**
	 * Defaults to false in the same way, so a stored false and a missing value cannot be told
	 * apart.
	 */
	public static boolean getBoolean(Node node, String propertyName) {
		
		boolean value = false;
		
		if (node != null) {					
			
			try {
				
				if (node.hasProperty("bamboo:" + propertyName)) {
					value = node.getProperty("bamboo:" + propertyName).getBoolean();
				}
				
			} catch (RepositoryException e) {
				LOG.warn(e);
			}
				
		}
		
		return value;
	}	
	
	/**
	 * Returns the property's Binary handle, or null, using the same jcr: rule as getString.
	 */
	public static Binary getBinary(Node node, String propertyName) {
		
		Binary value = null;
		
		if (node != null) {					
			
			try {
				
				if (StringUtils.startsWith(propertyName, "jcr:")) {
					
					if (node.hasProperty(propertyName)) {
						value = node.getProperty(propertyName).getBinary();
					}
					
				} else {
					
					if (node.hasProperty("bamboo:" + propertyName)) {
						value = node.getProperty("bamboo:" + propertyName).getBinary();
					}					
				}
				
			} catch (RepositoryException e) {
				LOG.warn(e);
			}
				
		}
		
		return value;
	}	
		
	
	/**
	 * Adds the property namespace prefix: name becomes bamboo:name.
	 */
	public static String getName(String name) {
		return "bamboo:" + name;
	}
	
	/**
	 * Joins type and names with single spaces after an optional leading slash. getName("Person",
	 * true, "a", "b") gives "/Person a b", and with no names only the type is returned.
	 */
	public static String getName(String type, boolean prefixSlash, String... names) {
		
		StringBuffer sb = new StringBuffer(prefixSlash ? "/" : "").append(type);
		for (String name : names) {
			sb.append(" ").append(name);
		}
		
		return sb.toString();
		
	}
	
	public static void setProperty(Node node, String name, Value[] values) throws RepositoryException {
		
		// A single-valued property is removed first because JCR will not turn an existing
		// single-valued property into a multi-valued one when an array is set on it.
		if (node.hasProperty(name)) {
			Property p = node.getProperty(name);
			if (!p.isMultiple()) {
				p.remove();
			}
		}
		
		// With null values only that removal happens, and an existing multi-valued property is
		// left unchanged.
		if (values != null) {
			node.setProperty(name, values);
		}		
	} 
	
	/**
	 * Finds properties named bamboo:name that hold a weak reference to node, and returns their
	 * owning nodes whose primary type equals type exactly. A repository error is logged and ends
	 * the search, returning the matches found so far.
	 */
	public static List<Node> getWeakReferences(Node node, String name, String type) {
		
		List<Node> list = new ArrayList<Node>();
		
		if (node != null) {

			try {
				
				String propertyName = getName(name);
				PropertyIterator it = node.getWeakReferences(propertyName);	
				
				if (it != null) {
					
					
					while (it.hasNext()) {
						
						Property property = (Property) it.next();
						Node pnode = property.getParent();						
						
						String primaryType = pnode.getProperty("jcr:primaryType").getString();
						
						if (StringUtils.equals(type, primaryType)) {
							
							list.add(pnode);
					        
						}
					}
				}
			} catch (RepositoryException re) {
				LOG.warn(re);
			}			
		}	
		return list;
	}
	
	/**
	 * Collects each node's jcr:uuid into a set, so repeated IDs collapse; a node without a uuid
	 * contributes an empty string through getNodeId.
	 */
	public static Set<String> getNodeIds(List<Node> nodes) {

		Set<String> ids = new HashSet<String>();
		
		if (nodes != null) {
			
			Iterator<Node> iterator = nodes.iterator();
			
			while (iterator.hasNext()) {
				Node node = iterator.next();
				ids.add(getNodeId(node));
				
				if(LOG.isDebugEnabled()) {
					LOG.debug(NodeUtils.getNodeId(node));
				}
			}		
		}
		return ids;
	}	
	
	public static String getNodeId(Node node) {

		return getString(node, "jcr:uuid");
	}	
	
	/**
	 * Catches every exception, so a null node also just logs a warning and gives an empty string.
	 * getPath below checks for null instead and logs failures as errors.
	 */
	public static String getNodePath(Node node) {

		String path = "";

		try {
			path = node.getPath();

		} catch (Exception e) {

			LOG.warn(e);
		}

		return path;
	}
	
	/**
	 * Writes a value only when it differs from the stored one, using the name exactly as given
	 * with no bamboo: prefix. A null node, empty name or null value does nothing, and types other
	 * than String, Boolean, Calendar, Integer, Long, String[] and Date[] are ignored. Repository
	 * errors are logged, not thrown.
	 */
	public static void setProperty(Node node, String propertyName, Object value) {
		
		try {
			
			if(node != null) {
				
				if (StringUtils.isNotEmpty(propertyName)) {
					
					if (node.hasProperty(propertyName)) {
						
						if(value != null) {							
							
							// Each branch reads the stored value in the matching type. If the
							// stored property cannot be read that way, for example text in a Long
							// branch, the error is logged and nothing is written.
							if (value instanceof String && !StringUtils.equals((String) value, node.getProperty(propertyName).getString())){
								LOG.debug("setProperty " + propertyName + " " + value);
								node.setProperty(propertyName, (String) value);	
								
							} else if (value instanceof Boolean && ((Boolean) value).booleanValue() !=  node.getProperty(propertyName).getBoolean()){
								LOG.debug("setProperty " + propertyName + " " + value);
								node.setProperty(propertyName, ((Boolean) value).booleanValue());	
								
							} else if (value instanceof Calendar && ((Calendar) value).getTimeInMillis() != node.getProperty(propertyName).getDate().getTimeInMillis()) {
								LOG.debug("setProperty " + propertyName + " " + value);
								node.setProperty(propertyName, (Calendar) value);	
	
							} else if (value instanceof Integer && ((Integer) value).longValue() != node.getProperty(propertyName).getLong()) {
								LOG.debug("setProperty " + propertyName + " " + value);
								node.setProperty(propertyName, ((Number) value).longValue());	
								
							} else if (value instanceof Long && ((Long) value).longValue() != node.getProperty(propertyName).getLong()) {
								LOG.debug("setProperty " + propertyName + " " + value);
								node.setProperty(propertyName, ((Long) value).longValue());	
								
							} else if ((value instanceof String[]) && ((String[]) value).length > 0) {
								
								String[] stringArray = getStrings(node, propertyName);
								
								// The new array is compared with what getStrings returns for
								// propertyName. If the lengths match and every new element is
								// found there, nothing is written, and order is ignored: [a, b]
								// against [b, a] writes nothing, while [a, c] writes the whole new
								// array.
								if(((String[]) value).length == stringArray.length) {
									
									for(String arrayValue : ((String[]) value)) {
										if(!ArrayUtils.contains(stringArray, arrayValue)) {
											LOG.debug("setProperty String[] " + propertyName + " " + value);
											node.setProperty(propertyName, (String[]) value);
											break;
										}
									}
									
								} else {
									LOG.debug("setProperty String[] " + propertyName + " " + value);
									node.setProperty(propertyName, (String[]) value);
								}
								
							} else if ((value instanceof Date[]) && ((Date[]) value).length > 0) {

								// Dates are compared with Date.equals through ArrayUtils, so to
								// the millisecond, using the same length-and-containment rule as
								// strings.
								Date[] dateArray = getDates(node, propertyName);
								
								if(((Date[]) value).length == dateArray.length) {
									
									for(Date arrayValue : ((Date[]) value)) {
										if(!ArrayUtils.contains(dateArray, arrayValue)) {
											LOG.debug("setProperty Date[] " + propertyName + " " + value);
											node.setProperty(propertyName, getValueArray((Date[]) value));
											break;
										}
									}
									
								} else {
									LOG.debug("setProperty Date[] " + propertyName + " " + value);
									node.setProperty(propertyName, getValueArray((Date[]) value));
								}
							}		
						}	
						
					} else {
	
						// For a new property the value is written without any comparison. Empty
						// arrays are still skipped, so no empty property is ever created.
						if(value != null) {
						
							if (value instanceof String){
								LOG.debug("new setProperty " + propertyName + " " + value);
								node.setProperty(propertyName, (String) value);	
								
							} else if (value instanceof Boolean){
								LOG.debug("new setProperty " + propertyName + " " + value);
								node.setProperty(propertyName, ((Boolean) value).booleanValue());	
								
							} else if (value instanceof Calendar) {
								LOG.debug("new setProperty " + propertyName + " " + value);
								node.setProperty(propertyName, (Calendar) value);	
	
							} else if (value instanceof Integer || value instanceof Long) {
								LOG.debug("new setProperty " + propertyName + " " + value);
								node.setProperty(propertyName, ((Number) value).longValue());	
								
							} else if ((value instanceof String[]) && ((String[]) value).length > 0) {
								LOG.debug("new setProperty String[] " + propertyName + " " + value);
								node.setProperty(propertyName, (String[]) value);
								
							} else if ((value instanceof Date[]) && ((Date[]) value).length > 0) {
								LOG.debug("new setProperty Date[] " + propertyName + " " + value);
								node.setProperty(propertyName, getValueArray((Date[]) value));
							}		
						}					
					}					
				}
			}
		} catch (RepositoryException e) {
			LOG.error(e);
		}	
	}	
	
	/**
	 * Returns null for a null node or on error; calling it on the root node raises an error that
	 * is logged and also gives null.
	 */
	public static Node getParent(Node node) {
		Node parentNode = null;
		
		try {
			if (node != null) {
				parentNode = node.getParent();
			}
		} catch (RepositoryException e) {
			LOG.error(e);
		}	
		
		return parentNode;
		
	}

	/**
	 * Returns an empty string for a null node or when the path cannot be read.
	 */
	public static String getPath(Node node) {
		String path = "";
		
		try {
			if (node != null) {
				path = node.getPath();
			}
		} catch (RepositoryException e) {
			LOG.error(e);
		}	
		
		return path;				
	}
}
