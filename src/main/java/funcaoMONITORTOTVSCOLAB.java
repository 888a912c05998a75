/*
 * Command-line entry point that sends KEY;VALUE arguments to metodoMONITORTOTVSCOLAB and prints
 * each MONITORTCNFE record of the reply as six pipe-terminated lines. The reply is walked as plain
 * text. Each pass cuts out one block, takes tag contents by fixed tag lengths, then drops
 * everything up to that block's end and searches again. When XML gives a path prefix and a
 * record's embedded document is signed, the unescaped document is also written to a file named
 * after the record ID.
 */
import java.nio.charset.StandardCharsets;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Hashtable;

import zenlafen.nfe.utils.SeparaArgumento;
import zenlafen.nfe.utils.ReadXML;
import zenlafen.nfe.utils.metodoMONITORTOTVSCOLAB;

public class funcaoMONITORTOTVSCOLAB {
    static Hashtable hashtable = new Hashtable();
        
    public static void main(String args[]){
                
        int argumets=args.length;
        
        // Seven or more arguments pass, and extra keys are parsed but never read. On failure it
        // prints 0| and then the message without a trailing newline, and exits with status 0.
        if (args.length<7) {
            System.out.println("0|");
            System.out.print("Numero incorreto de parametros ( "+argumets+" ) de 7 parametros funcaoMONITORTOTVSCOLAB|");
            System.exit(0);
        }//IF
        
        // For "ID_ENT;5" the text before the first ';' is the key and all after it the value.
        String[] variavel;
        
        for (int x=0; x<args.length;x++) {
            variavel = SeparaArgumento.separar(args[x]);
            hashtable.put(variavel[1],variavel[0]);
        }//FOR
        
        // Every absent key becomes a single space rather than null, so the service call always
        // gets non-null strings.
        String USERTOKEN = (String)hashtable.get("USERTOKEN");
        if (USERTOKEN == null) {USERTOKEN = " ";}
        
        String ID_ENT = (String)hashtable.get("ID_ENT");
        if (ID_ENT == null) {ID_ENT = " ";} 
       
        String CNPJDESTINICIAL = (String)hashtable.get("CNPJDESTINICIAL");
        if (CNPJDESTINICIAL == null) {CNPJDESTINICIAL = " ";}
        
        String CNPJDESTFINAL = (String)hashtable.get("CNPJDESTFINAL");
        if (CNPJDESTFINAL == null) {CNPJDESTFINAL = " ";}          
      
        String DATADE = (String)hashtable.get("DATADE");
        if (DATADE == null) {DATADE = " ";}
        
        String DATAATE = (String)hashtable.get("DATAATE");
        if (DATAATE == null) {DATAATE = " ";}
        
        String CAMXML = (String)hashtable.get("XML");
        if (CAMXML == null) {CAMXML = " ";}
        // Double quotes in the path become backslashes before the path is used as a file-name
        // prefix.
        CAMXML = CAMXML.replace('"','\\');
                
        String FLAGCOLAB = (String)hashtable.get("FLAGCOLAB");
        if (FLAGCOLAB == null) {FLAGCOLAB = " ";}
   
        ReadXML XmlReturn = new ReadXML(); 
      
        //Quebrar Linhas
        String newLine = System.getProperty("line.separator");
        
        metodoMONITORTOTVSCOLAB metd = new metodoMONITORTOTVSCOLAB();
        String xmlRetorno = metd.getMONITORTOTVSCOLAB(USERTOKEN, ID_ENT, CNPJDESTINICIAL, CNPJDESTFINAL, DATADE, DATAATE,FLAGCOLAB);
        // Only a Fault found past position 0 counts as an error. A reply without it is parsed as
        // records.
        if(xmlRetorno.indexOf("Fault") <= 0){
            
            int iniNfes = 0;
            int fimNfes = 0;
            String nfes = "";
            
            String id = "";
            String retorno = "";
            
            String cancelado = "";
            String cnpj = "";
            String motivodocsefaz = "";
            String status = "";
            String statusdocsefaz = "";
            
            iniNfes = xmlRetorno.indexOf("<MONITORTCNFE>");
            // 15 is the length of </MONITORTCNFE>, so the block includes its closing tag and
            // fimNfes is where the next search starts.
            fimNfes = xmlRetorno.indexOf("</MONITORTCNFE>") + 15;
            
            if (iniNfes != -1)         {nfes = xmlRetorno.substring(iniNfes, fimNfes);               }
            
            while(iniNfes!=-1){
                
                // Each offset is its opening tag's length (11 for <CANCELADO>), so the trimmed
                // text between the tags is taken.
                cancelado=(nfes.substring(nfes.indexOf("<CANCELADO>")+11,nfes.indexOf("</CANCELADO>"))).trim();
                cnpj=(nfes.substring(nfes.indexOf("<CNPJFOR>")+9,nfes.indexOf("</CNPJFOR>"))).trim();
                id=(nfes.substring(nfes.indexOf("<ID>")+4,nfes.indexOf("</ID>"))).trim();
                status=(nfes.substring(nfes.indexOf("<STATUS>")+8,nfes.indexOf("</STATUS>"))).trim();
                motivodocsefaz=(nfes.substring(nfes.indexOf("<MOTIVODOCSEFAZ>")+16,nfes.indexOf("</MOTIVODOCSEFAZ>"))).trim();                                
                statusdocsefaz=(nfes.substring(nfes.indexOf("<STATUSDOCSEFAZ>")+16,nfes.indexOf("</STATUSDOCSEFAZ>"))).trim();
                
                // A '|' inside a value would be read as a field end, so it becomes '-'.
                cancelado=cancelado.replace("|", "-");
                cnpj=cnpj.replace("|", "-");
                id=id.replace("|", "-");
                status=status.replace("|", "-");
                motivodocsefaz=motivodocsefaz.replace("|", "-");
                statusdocsefaz=statusdocsefaz.replace("|", "-");
                
                // Empty values get a placeholder so every output line has content: N for
                // CANCELADO, and a space for the two SEFAZ fields.
                if(cancelado.equals("")){
                    cancelado="N";
                }//IF 
                
                if(motivodocsefaz.equals("")){
                    motivodocsefaz=" ";
                }
                                
                if(statusdocsefaz.equals("")){
                    statusdocsefaz=" ";
                }//IF 
                                
                retorno=(nfes.substring(nfes.indexOf("<XMLNFEPROC>")+12,nfes.indexOf("</XMLNFEPROC>"))).trim();
                // Checked on the still-escaped text, so the escaped tag is searched. A position
                // above 0 later gates the file write.
                int flagSignature =  retorno.indexOf("&lt;SignatureValue&gt;");

                // Undoes one level of entity escaping. &amp;amp; is reduced to &amp;, so a doubly
                // escaped ampersand stays escaped once.
                retorno = retorno.replace("&lt;","<");
                retorno = retorno.replace("&quot;","\"");
                retorno = retorno.replace("&gt;",">");
                if(retorno.indexOf("&amp;amp;") != -1){
                    retorno = retorno.replace("&amp;amp;","&amp;");
                }//IF    

                // Six lines per record, each ending in '|': CANCELADO, CNPJFOR, ID,
                // MOTIVODOCSEFAZ, STATUS, STATUSDOCSEFAZ.
                System.out.println(cancelado+"|" +newLine+ cnpj+ "|" +newLine+ id+"|" +newLine+ motivodocsefaz+ "|" +newLine+ status+ "|" +newLine+ statusdocsefaz+"|");

                // The default single space has length 1, so a file is written only when a real
                // prefix was passed and a signature was found.
                if(CAMXML.length()>1 && flagSignature>0){
                    try{
                            // CAMXML is a raw prefix, so it must end in a separator: /tmp/xml/ and
                            // ID 123 give /tmp/xml/123-nfe_proc_vis.xml.
                            File arq = new File(CAMXML+id+"-nfe_proc_vis.xml");
                            // The target's canonical parent must equal the folder the bare prefix
                            // resolves to. An ID containing ../ or a separator changes the parent,
                            // and that record's file is skipped.
                            File pasta = new File(CAMXML+"-nfe_proc_vis.xml").getCanonicalFile().getParentFile();
                            if(pasta == null || !pasta.equals(arq.getCanonicalFile().getParentFile())){
                                throw new IOException("Nome de arquivo invalido: "+id);
                            }//IF
                            // Deleting first means the append-mode writer leaves only this
                            // record's document in the file.
                            if(arq.exists()){
                                arq.delete();
                            }//IF
                            FileWriter x = new FileWriter(arq, StandardCharsets.UTF_8, true);
                            x.write(retorno+"\n");
                            x.close();

                    }catch(Exception e){

                            e.printStackTrace();
                    }//TRY-CATCH
                }//IF

                // Drops the processed block so the next search finds the following record. The
                // loop ends when no opening tag remains.
                xmlRetorno = xmlRetorno.substring(fimNfes, xmlRetorno.length());
                        
                iniNfes = xmlRetorno.indexOf("<MONITORTCNFE>");
                fimNfes = xmlRetorno.indexOf("</MONITORTCNFE>") + 15;
                
                if (iniNfes != -1)         {nfes = xmlRetorno.substring(iniNfes, fimNfes);               }
                
            }//While         
                        
        }//IF=0 METODO
        else{
            // The fault text is printed with a trailing '|' and, unlike the argument-count error,
            // with no leading 0| line.
            String retornaErro = XmlReturn.getXMLOutput (xmlRetorno, "SOAP-ENV:Fault", "faultstring");            
            System.out.println(retornaErro+"|");
        }    
    }
}
