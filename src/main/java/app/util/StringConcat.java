/*
 * Keeps three strings fixed at construction; getString joins them in order, showing any null as
 * "null".
 */
package app.util;

public class StringConcat {
	
	private final String first;
	private final String second;
	private final String third;
	
	public StringConcat(String aFirst, String aSecond, String aThird){
		first = aFirst;
		second = aSecond;
		third = aThird;
	}
	
	public String getString(){
		return first + second + third;
	}

	
	

}
