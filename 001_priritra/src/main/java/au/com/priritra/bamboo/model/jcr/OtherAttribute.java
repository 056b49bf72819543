/*
 * An empty BaseModel subclass that adds no fields or methods.
 */
package au.com.priritra.bamboo.model.jcr;

public class OtherAttribute extends BaseModel {
}
