/*
 * Command-line entry point that turns six "KEY;value" arguments into a table and reads the
 * signatory fields from it by key. Any field that is missing is replaced by a single space, so the
 * call to metodoADMSIGNATARIOS.getADMSIGNATARIOS never receives null. The reply is reduced to its
 * ADMSIGNATARIOSRESULT element under ADMSIGNATARIOSRESPONSE. It prints status "1" then that
 * result, or status "0" then the SOAP faultstring, each line ending in "|".
 */
import java.util.Hashtable;

import zenlafen.nfe.utils.SeparaArgumento;
import zenlafen.nfe.utils.ReadXML;
import zenlafen.nfe.utils.metodoADMSIGNATARIOS;

public class funcaoADMSIGNATARIOS {

	static Hashtable hashtable = new Hashtable();

	public static void main(String[] args) {
		
		int argumets = args.length;
		// Exactly six arguments are required. A wrong count prints status 0 and a message, then
		// exits with code 0.
		if (args.length!=6)	{
			System.out.println("0|");
			System.out.print("Numero incorreto de parametros ( "+argumets+" ) de 6 argumentos funcaoADMSIGNATARIOS|");
			System.exit(0);
		}


		String[] variavel;

		for (int x = 0; x < args.length; x++) {
			variavel = SeparaArgumento.separar(args[x]);
			hashtable.put(variavel[1], variavel[0]);
		}
		
		/**
		 * Usuario logado
		 */
		String USERTOKEN = (String) hashtable.get("USERTOKEN");
		  /**
		   * Preencehr com caracter vazio caso nao queira enviar o parametro
		   */
		  if(USERTOKEN== null){
		    USERTOKEN=" ";
		  }

		/**
		 * COD_ASSIN
		 */
		String COD_ASSIN = (String) hashtable.get("COD_ASSIN");
		  /**
		   * Preencehr com caracter vazio caso nao queira enviar o parametro
		   */
		  if(COD_ASSIN== null){
		    COD_ASSIN=" ";
		  }

		/**
		 * CRC
		 */
		String CRC = (String) hashtable.get("CRC");
		  /**
		   * Preencehr com caracter vazio caso nao queira enviar o parametro
		   */
		  if(CRC== null){
		    CRC=" ";
		  }

		/**
		 * ID_ENT
		 */
		String ID_ENT = (String) hashtable.get("ID_ENT");
		  /**
		   * Preencehr com caracter vazio caso nao queira enviar o parametro
		   */
		  if(ID_ENT== null){
		    ID_ENT=" ";
		  }

		/**
		 * ID_PART
		 */
		String ID_PART = (String) hashtable.get("ID_PART");
		  /**
		   * Preencehr com caracter vazio caso nao queira enviar o parametro
		   */
		  if(ID_PART== null){
		    ID_PART=" ";
		  }

		/**
		 * IDENT_QUALIF
		 */
		String IDENT_QUALIF = (String) hashtable.get("IDENT_QUALIF");
		  /**
		   * Preencehr com caracter vazio caso nao queira enviar o parametro
		   */
		  if(IDENT_QUALIF== null){
		    IDENT_QUALIF=" ";
		  }

		ReadXML XmlReturn = new ReadXML();
		metodoADMSIGNATARIOS metd = new metodoADMSIGNATARIOS();
		String xmlRetornoCfgReady = metd.getADMSIGNATARIOS(USERTOKEN, COD_ASSIN, CRC, ID_ENT, ID_PART, IDENT_QUALIF);

		// The result is extracted before the fault check, so on a fault it is computed but never
		// printed.
		String retornaXmlRetornoCfgReady = XmlReturn.getXMLOutput(xmlRetornoCfgReady, "ADMSIGNATARIOSRESPONSE", "ADMSIGNATARIOSRESULT");

		// Here the fault test scans the raw response, not the extracted result, and a match at
		// index 0 is ignored.
		if (xmlRetornoCfgReady.indexOf("Fault") > 0) {
			String retornaErro = XmlReturn.getXMLOutput(xmlRetornoCfgReady, "SOAP-ENV:Fault", "faultstring");
			System.out.println("0|");
			System.out.println(retornaErro + "|");
		} else {
			System.out.println("1|");
			System.out.println(retornaXmlRetornoCfgReady + "|");
		}
	}
}
