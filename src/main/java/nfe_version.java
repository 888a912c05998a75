/**
 * Prints one fixed line naming the class to run instead.
 */
public class nfe_version {
	
	public static void main(java.lang.String[] args) 
	{
		
		System.out.println("Execute: java funcaoGETVERSAO");

	}
}
