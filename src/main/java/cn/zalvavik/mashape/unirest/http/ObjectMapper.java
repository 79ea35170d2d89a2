package cn.zalvavik.mashape.unirest.http;

/**
 * Converts between strings and objects. Each implementation decides the format and how failures
 * surface.
 */
public interface ObjectMapper {

	 /**
  * Map from String to an object
  * 
  * @param <T> The type to map to
  * @param value the string value
  * @param valueType The type to map to
  * @return a T instance
  */
	 <T> T readValue(String value, Class<T> valueType);

 /**
  * Map from object to a string
  * @param value the object to be mapped
  * @return a String value representing the object
  */
	 String writeValue(Object value);
}
