/*
 * Value holder for an error description, a complementary description and a suggested solution; the
 * two-argument constructor leaves the complementary text null. It also opens two text resources,
 * errosSchema.txt and helpVersao.txt, through the class loader that loaded it.
 */
package zenlafen.nfe.utils;

import java.io.InputStream;

public class erroSchema {

	private String descricaoErro;
	private String descricaoComplementarErro;
	private String descricaoSolucao;

	public void setDescricaoErro(String descricaoErro) {
		this.descricaoErro = descricaoErro;
	}

	public String getDescricaoErro() {
		return descricaoErro;
	}

	public erroSchema(String descricaoErro,String descricaoSolucao) {
		super();
		this.descricaoErro = descricaoErro;
		this.descricaoSolucao = descricaoSolucao;
	}

	public erroSchema() {
		super();
	}
	
	public InputStream arquivoErros (){

	 
		// getResourceAsStream returns null when the resource is not on the classpath, and the
		// caller owns and must close the returned stream.
		return getClass().getClassLoader().getResourceAsStream("errosSchema.txt");
	}

	public InputStream arquivoHelp (){

		 
		return getClass().getClassLoader().getResourceAsStream("helpVersao.txt");
	}

	public void setDescricaoSolucao(String descricaoSolucao) {
		this.descricaoSolucao = descricaoSolucao;
	}

	public String getDescricaoSolucao() {
		return descricaoSolucao;
	}

	public void setDescricaoComplementarErro(String descricaoComplementarErro) {
		this.descricaoComplementarErro = descricaoComplementarErro;
	}

	public String getDescricaoComplementarErro() {
		return descricaoComplementarErro;
	}

}
