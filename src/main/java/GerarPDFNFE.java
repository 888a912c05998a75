/*
 * Builds a PDF from a list of text commands shaped like easypdf=name(arg;arg;...), using the iText
 * (com.lowagie) API. The constructor opens the output file at the size given in the parameter
 * Hashtable. processaPDF then walks the command Vector, where a criarNovaPagina command must come
 * first: it opens the page, sets cb and the default Helvetica font, and may draw a background and
 * a footer image. The other commands read their arguments through getParametroMetodo and draw on
 * cb, shifted by fixed offsets plus the DANFE_HMARGEM and DANFE_VMARGEM margins. finalizaPDF must
 * be called last to close the file.
 */
import com.lowagie.text.BadElementException;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Image;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.Barcode128;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfTemplate;
import com.lowagie.text.pdf.PdfWriter;

import java.awt.Color;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import zenlafen.nfe.utils.getEnv;

public class GerarPDFNFE {

	/**
	 * Opened by the constructor and closed only by finalizaPDF.
	 */
	private Document document;
	private PdfWriter writer;
	/**
	 * Direct content of the current page, shared by every drawing method. It is assigned only when
	 * a criarNovaPagina command runs, so drawing commands must come after one.
	 */
	private PdfContentByte cb;
	/**
	 * Page size built in the constructor; adicionaGrade also uses it to size the grid.
	 */
	private Rectangle rect;
	private String arquivopdf = "";
	private String imagemfundo = "";
	/**
	 * Replaced by the constructor's table. The keys read are caminho, height, weight, debug,
	 * background, grade and temporario.
	 */
	private Hashtable parametros = new Hashtable();
	BaseFont bfTexto;
	/**
	 * Both margins are read once, when the class loads. An empty value means no shift; any other
	 * value must parse as an int, or each drawing method throws NumberFormatException.
	 */
	static getEnv danfemg = new getEnv();
	static String DANFE_VMARGEM = danfemg.pegarVariavel("DANFE_VMARGEM");
	static String DANFE_HMARGEM = danfemg.pegarVariavel("DANFE_HMARGEM");

	/**
	 * Função utilizada para ler os valores do Hashtable que recebe os parâmetros
	 * 
	 * @param parametro
	 * @return String com o valor que se encontra no Hashtable de parâmetros
	 */
	private String getParameter(String parametro) {
		// Returns null for an absent key; the cast assumes every value in the table is a String.
		return (String) parametros.get(parametro);
	}

	/**
	 * Função utilizada para ler os valores do parâmetros do comando easypdf
	 * 
	 * @param comando
	 *            String do comando easypdf completo
	 * @param indixeComando
	 *            numero de indixe do parâmetro que quero retornar
	 * @return String do parâmetro passado ou nulo caso não encontre o indice do
	 *         parâmetro
	 */
	private String getParametroMetodo(String comando, int indixeComando) {

		// Counts tokens until it reaches the one asked for; a null return means the command has
		// fewer arguments.
		int indixe = 0;
		// Keeps the text between the first '(' and the last ')'. A command with no ')' makes
		// substring throw StringIndexOutOfBoundsException.
		String conteudo = comando.substring(comando.indexOf('(') + 1, comando
				.lastIndexOf(')'));
		// StringTokenizer skips empty tokens, so in "a;;b" index 1 is b. A ';' cannot appear
		// inside a text argument.
		StringTokenizer st = new StringTokenizer(conteudo, ";");
		while (st.hasMoreTokens()) {
			// Every double quote becomes a space and the ends are trimmed, which also removes
			// quotes inside the text. Example: for adicionaTexto("Total";100;200;2), index 0 is
			// Total, index 3 is 2 and index 4 is null.
			String parametro = st.nextToken().replace('\"', ' ').trim();
			if (indixe == indixeComando) {
				return parametro;
			}
			indixe++;
		}

		return null;
	}

	/**
	 * Arguments are file;width;height;x;y. The image is scaled to width by height, and its
	 * lower-left corner is drawn at x+10 plus HMARGEM and y+30 plus VMARGEM. Example: x 50, y 700
	 * and HMARGEM "5" put it at (65, 730). A missing or non-numeric argument throws before the try
	 * block.
	 */
	public void adicionaImagem(String comando) {
	
		String nomeImagem = "";
		float larguraImagem = 100;
		float alturaImagem = 100;
		float linhaInicial = 0;
		float colunaInicial = 0;
		
		// 0 Nome imagem
		nomeImagem = getParametroMetodo(comando, 0);

		// 1 largura imagem
		larguraImagem = Float.parseFloat(getParametroMetodo(comando, 1));

		// 2 altura imagem
		alturaImagem = Float.parseFloat(getParametroMetodo(comando, 2));

		// 3 linha inicial
		linhaInicial = Float.parseFloat(getParametroMetodo(comando, 3)) + 10;

		// 4 coluna inicial no easypdf a cordenada 0,0 fica no canto inferior
		// esquerdo e no documento fica no canto superior esquerdo.
		colunaInicial = Float.parseFloat(getParametroMetodo(comando, 4)) + 30;

		// The horizontal margin goes to linhaInicial, which is used as the x offset, and the
		// vertical margin goes to colunaInicial, the y offset.
		int margem = 0;
		if (DANFE_HMARGEM.length() > 0) {
			margem = Integer.parseInt( DANFE_HMARGEM );
			linhaInicial = linhaInicial + margem;
		}
		
		if (DANFE_VMARGEM.length() > 0) {
			margem = Integer.parseInt( DANFE_VMARGEM );
			colunaInicial = colunaInicial + margem;
		}
				
		
		// texto do programa ajusta a linha e a coluna em relação ao PDF
		Image imgTitulo;
		// Load or draw failures, such as a missing image file, are only printed, and the command
		// list goes on.
		try {

			imgTitulo = Image.getInstance(nomeImagem);

			imgTitulo.scaleAbsoluteWidth(larguraImagem);
			imgTitulo.scaleAbsoluteHeight(alturaImagem);
			// Puts the image at the template origin, so only the template's offset in addTemplate
			// decides where it lands.
			imgTitulo.setAbsolutePosition(0, 0);

			PdfTemplate tempImagem = cb.createTemplate(larguraImagem,
					alturaImagem);

			// Adicionando a imagem a partir do objeto Image
			tempImagem.addImage(imgTitulo);
			cb.addTemplate(tempImagem, linhaInicial, colunaInicial);
		} catch (Exception ex) {
			System.out.println(ex.getMessage());
		}

	}

	/**
	 * Draws a calibration grid over the page in light blue: lines every 10 units starting at 5,
	 * plus black ticks and number labels every 10 units along the left and bottom edges. The
	 * labels use cb's current font and fill color, so a font must already be set, as
	 * criarNovaPagina does. Example: a page 610 wide gives largura 600 and vertical lines at x 5,
	 * 15, ..., 595.
	 */
	public void adicionaGrade() {

		float altura = rect.getHeight() - 10;
		float largura = rect.getWidth() - 10;

		// One vertical stroke is kept in a template and stamped at every x position, rather than
		// drawn again each time.
		PdfTemplate linhaVertical = cb.createTemplate(2, altura);

		linhaVertical.moveTo(0, 0);
		linhaVertical.lineTo(0, altura);
		linhaVertical.setColorStroke(new Color(206, 207, 250));
		linhaVertical.stroke();

		for (int x = 5; x <= largura; x += 10) {
			cb.addTemplate(linhaVertical, x, 0);
		}

		PdfTemplate linhaHorizontal = cb.createTemplate(largura, 1);

		linhaHorizontal.moveTo(1, 0);
		linhaHorizontal.lineTo(largura,  0);
		linhaHorizontal.setColorStroke(new Color(206, 207, 250));
		linhaHorizontal.stroke();

		for (int x = 5; x <= altura; x += 10) {
			cb.addTemplate(linhaHorizontal, 0, x);
		}

		// This 5-unit tick sets no stroke color of its own, so it does not take the blue used by
		// the grid templates.
		PdfTemplate marcaEsquerda = cb.createTemplate(largura, 1);

		marcaEsquerda.moveTo(1, 0);
		marcaEsquerda.lineTo( 5,  0);
		marcaEsquerda.stroke();

		for (int x = 10; x <= altura; x += 10) {
			cb.addTemplate(marcaEsquerda, 0, x);
			cb.beginText();
            // The label sits 6 units right of the left edge, level with its tick.
            cb.setTextMatrix(6, x);
            cb.showText(""+x);
            cb.endText();
		}

		PdfTemplate marcaInferior = cb.createTemplate(1, altura);

		marcaInferior.moveTo(0, 0);
		marcaInferior.lineTo(0, 5 );
		marcaInferior.stroke();

		for (int x = 10; x <= largura; x += 10) {
			cb.addTemplate(marcaInferior, x, 0);
			cb.beginText();
            cb.setTextMatrix(x, 6);
            cb.showText(""+x);
            cb.endText();
		}

	}

	/**
	 * Page size is weight+35 wide by height+53 tall; for example, weight 560 and height 790 give
	 * 595 by 843. A missing height or weight throws before any file is created. If the file cannot
	 * be opened, the process exits with code 1; any other error exits with code 2.
	 */
	public GerarPDFNFE(Hashtable parametros, Vector linhas) {
		this.parametros = parametros;

		// *** Criar o Arquivo
		this.setArquivopdf(getParameter("caminho"));

		float height = Float.parseFloat(getParameter("height")) + 53;
		float weight = Float.parseFloat(getParameter("weight")) + 35;

		rect = new Rectangle(weight, height);

		document = new Document(rect, 10, 10, 10, 10);

		try {
			writer = PdfWriter.getInstance(document, new FileOutputStream(this
					.getArquivopdf()));
			// Fixes the output at PDF version 1.3.
			writer.setPdfVersion(PdfWriter.VERSION_1_3);
			document.open();
		} catch (FileNotFoundException ex) {
			ex.printStackTrace();
			System.out
					.println("N\ufffdo foi possivel criar o arquivo PDF, o diret\ufffdrio pode estar errado ou falta de permiss\ufffdo de grava\ufffd\ufffdo.");
			System.out
					.println("Aten\ufffd\ufffdo!\nAntes de entrar em contato com o suporte, verifique a mensagem acima.\nPara o sistema operacional foi retorno o valor 1");
			Runtime.getRuntime().exit(1);
		} catch (Exception ex) {
			ex.printStackTrace();
			System.out
					.println("Aten\ufffd\ufffdo!\nAntes de entrar em contato com o suporte, verifique a mensagem acima.\nPara o sistema operacional foi retorno o valor 2");
			Runtime.getRuntime().exit(2);
		}
	}

	/**
	 * Arguments are text;x;y;[alignment]. The text is drawn rotated 90 degrees, so it reads from
	 * bottom to top, anchored at x+7 and y+28 plus the margins. The alignment value goes straight
	 * to showTextAligned, where iText uses 0 for left, 1 for center and 2 for right.
	 */
	public void adicionaTextoVertical(String comando) {

		// The debug parameter must be present, or equals is called on null; when it is "true", the
		// raw command is echoed.
		if (this.getParameter("debug").equals("true")) {
			System.out.println(comando);
		}

		// 0 Texto a ser impresso !
		String texto = getParametroMetodo(comando, 0);

		// 1 Posição da Coluna
		float posicaoColuna = Float.parseFloat(getParametroMetodo(comando, 1)) + 7;

		// 2 Posição da Linha
		float posicaoLinha = Float.parseFloat(getParametroMetodo(comando, 2)) + 28;

		int margem = 0;
		if (DANFE_HMARGEM.length() > 0) {
			margem = Integer.parseInt( DANFE_HMARGEM );
			posicaoColuna += margem;
		}
		
		if (DANFE_VMARGEM.length() > 0) {
			margem = Integer.parseInt( DANFE_VMARGEM );
			posicaoLinha += margem;
		}

		// 3 Alinhamento
		int alinhamentoTexto = 0;
		// The alignment argument is optional and defaults to 0 when the command has only three
		// arguments.
		if (getParametroMetodo(comando, 3) != null) {
			alinhamentoTexto = Integer.parseInt(getParametroMetodo(comando, 3));
		}
		
		cb.beginText();
		cb.showTextAligned(alinhamentoTexto, texto, posicaoColuna, posicaoLinha, 90);

		cb.endText();

	}

	/**
	 * Same arguments and offsets as adicionaTextoVertical, but with no rotation. Example:
	 * adicionaTexto("NF";100;200;1) with HMARGEM "5" and an empty VMARGEM centers NF at (112,
	 * 228).
	 */
	public void adicionaTexto(String comando) {

		if (this.getParameter("debug").equals("true")) {
			System.out.println(comando);
		}

		// 0 Texto a ser impresso !
		String texto = getParametroMetodo(comando, 0);

		// 1 Posição da Coluna
		float posicaoColuna = Float.parseFloat(getParametroMetodo(comando, 1)) + 7;

		// 2 Posição da Linha
		float posicaoLinha = Float.parseFloat(getParametroMetodo(comando, 2)) + 28;

		// 3 Alinhamento
		int alinhamentoTexto = 0;
		if (getParametroMetodo(comando, 3) != null) {
			alinhamentoTexto = Integer.parseInt(getParametroMetodo(comando, 3));
		}

		int margem = 0;
		if (DANFE_HMARGEM.length() > 0) {
			margem = Integer.parseInt( DANFE_HMARGEM );
			posicaoColuna += margem;
		}
		
		if (DANFE_VMARGEM.length() > 0) {
			margem = Integer.parseInt( DANFE_VMARGEM );
			posicaoLinha += margem;
		}

		
		cb.beginText();
		cb.showTextAligned(alinhamentoTexto, texto, posicaoColuna,
				posicaoLinha, 0);

		cb.endText();

	}

	/**
	 * Arguments are font file;size. The font is loaded with CP1252 encoding, embedded, and set on
	 * cb. It stays in use until the next defineFonte or criarNovaPagina, which resets the font to
	 * Helvetica 5. A load failure is printed and leaves the previous font in place.
	 */
	public void defineFonte(String comando) {

		// 0 Nome arquivo da fonte
		String fonte = getParametroMetodo(comando, 0);

		// 1 tamanho da fonte
		float tamanho = Float.parseFloat(getParametroMetodo(comando, 1));

		// definindo a fonte

		BaseFont bfTempFont;
		try {
			bfTempFont = BaseFont.createFont(fonte, BaseFont.CP1252,
					BaseFont.EMBEDDED);
			cb.setFontAndSize(bfTempFont, tamanho);
		} catch (DocumentException e) {
			e.printStackTrace();

			System.out
					.println("*DocumentException* bfTempFont = BaseFont.createFont(fonte, BaseFont.WINANSI, BaseFont.EMBEDDED);");

		} catch (IOException e) {
			e.printStackTrace();
			System.out
					.println("*IOException* bfTempFont = BaseFont.createFont(fonte, BaseFont.WINANSI, BaseFont.EMBEDDED);");
		}

	}

	/**
	 * Arguments are y;x;bar height;code. The Code 128 symbol gets a generated checksum and
	 * centered 8-point text. Its template is placed at x+10 and y+30 plus the margins; for
	 * example, 700;50;35;... puts it at (60, 730).
	 */
	public void codigobarras(String comando) {

		float cod_height = Float.parseFloat(getParametroMetodo(comando, 0)) + 30;

		float cod_weight = Float.parseFloat(getParametroMetodo(comando, 1)) + 10;

		// Float.parseFloat accepts a trailing f, so "35" becomes "35f", which is 35.0. A value
		// that already ends in f becomes "35ff" and fails to parse.
		float bar_cod_height = Float.parseFloat( getParametroMetodo(comando, 2)+ "f" );
		
		String codigo = getParametroMetodo( comando, 3);

		Barcode128 code = new Barcode128();
		code.setX( 1.1f );
	     code.setN(0.5f);
		code.setChecksumText(true);
		code.setGenerateChecksum(true);
		code.setSize(8f);
		code.setTextAlignment(Element.ALIGN_CENTER);
		code.setBaseline(8f);
		code.setCode(codigo);
		code.setBarHeight( bar_cod_height );

		PdfTemplate imgCB = null;
		try {
			// The bars and text are drawn in black whatever fill color is set on cb.
			imgCB = code.createTemplateWithBarcode(cb, Color.black, null);

		} catch (IllegalArgumentException ex) {
			System.out.println(ex.getMessage());
			System.out.println("Algum parâmetro no arquivo de configuração criou um erro. Cheque o valor dos campos moeda, carteira, agencia, contaCorrente, nossoNumero, quantidadeDigitos são os campos que se configurados incorretamente geram este tipo de erro!");
			System.out.println("Atenção!\nAntes de entrar em contato com o suporte, verifique a mensagem acima.\nPara o sistema operacional foi retorno o valor 7");
			// Exit code 7 is used only for an invalid barcode value; the process ends without
			// closing the document.
			Runtime.getRuntime().exit(7);
		}

		int margem = 0;
		if (DANFE_HMARGEM.length() > 0) {
			margem = Integer.parseInt( DANFE_HMARGEM );
			cod_weight += margem;
		}
		
		if (DANFE_VMARGEM.length() > 0) {
			margem = Integer.parseInt( DANFE_VMARGEM );
			cod_height += margem;
		}
		
		// The first argument becomes the vertical position and the second the horizontal one, the
		// reverse of the text commands.
		cb.addTemplate(imgCB, cod_weight, cod_height);
	}

	/**
	 * Sets the fill color from a Portuguese color name, which affects text drawn afterward. The
	 * comparison is case-sensitive, and any unknown name gives black.
	 */
	public void defineCor(String comando) {

		String Cor = getParametroMetodo(comando, 0);
		// A command with no argument leaves Cor null, so equals would throw.
		if (Cor.equals("azul")) {
			cb.setColorFill(new Color(0, 0, 255));
		} else if (Cor.equals("verde")) {
			cb.setColorFill(new Color(0, 102, 0));
		} else if (Cor.equals("vermelho")) {
			cb.setColorFill(new Color(255, 0, 0));
		} else if (Cor.equals("preto")) {
			cb.setColorFill(new Color(0, 0, 0));
		} else if (Cor.equals("branco")) {
			cb.setColorFill(new Color(255, 255, 255));
		} else if (Cor.equals("amarelo")) {
			cb.setColorFill(new Color(255, 255, 0));
		} else {
			cb.setColorFill(new Color(0, 0, 0));
		}

	}

	/**
	 * Takes three integer components in the order red;green;blue. java.awt.Color throws
	 * IllegalArgumentException for a value outside 0 to 255.
	 */
	public void defineCorRGB(String comando) {

		int vermelho = Integer.parseInt(getParametroMetodo(comando, 0));
		int verde = Integer.parseInt(getParametroMetodo(comando, 1));
		int azul = Integer.parseInt(getParametroMetodo(comando, 2));

		cb.setColorFill(new Color(vermelho, verde, azul));

	}

	/**
	 * Runs the commands in order. Font and color settings carry over from one command to the next
	 * on the same page.
	 */
	public void processaPDF(Vector linhas) {

		String comando = "";

		for (int i = 0; i < linhas.size(); i++) {

			comando = (String) linhas.elementAt(i);

			if (comando.startsWith("easypdf=criarNovaPagina")) {

				// Begins the next page; iText ignores newPage while the current page is still
				// empty.
				document.newPage();
				// Marks the page as not empty, so the next criarNovaPagina starts a new page even
				// if nothing was drawn on this one.
				writer.setPageEmpty(false);

				// Fetched again for each page so later commands draw on the page that was just
				// opened.
				cb = writer.getDirectContent();

				// pegando a fonte default

				try {

					// Any failure to create the default font ends the process with code 2.
					bfTexto = BaseFont.createFont(BaseFont.HELVETICA,
							BaseFont.CP1252, BaseFont.EMBEDDED);
					cb.setFontAndSize(bfTexto, 5);

				} catch (DocumentException e) {
					e.printStackTrace();
					System.out
							.println("Atenção!\nAntes de entrar em contato com o suporte, verifique a mensagem acima.\nPara o sistema operacional foi retorno o valor 2");
					Runtime.getRuntime().exit(2);

				} catch (IOException e) {
					e.printStackTrace();
					System.out
							.println("Atenção!\nAntes de entrar em contato com o suporte, verifique a mensagem acima.\nPara o sistema operacional foi retorno o valor 2");
					Runtime.getRuntime().exit(2);
				}

				// imagem de fundo da página

				if (getParameter("background") != null) {

					URL imgURL = null;
					Image imgTitulo = null;
					String nomeImagem = "";
					// The background is scaled to weight by height, without the +35 and +53 added
					// to the page size.
					float larguraImagem = Float
							.parseFloat(getParameter("weight"));
					float alturaImagem = Float
							.parseFloat(getParameter("height"));
					int grade = 0;
					if ( getParameter("grade") !=null ) {
						grade = Integer
						.parseInt(getParameter("grade"));
					}

					// The background's lower-left corner sits at (19, 37) plus the margins.
					float linhaInicial = 19;
					float colunaInicial = 37;

					int margem = 0;
					if (DANFE_HMARGEM.length() > 0) {
						margem = Integer.parseInt( DANFE_HMARGEM );
						linhaInicial += margem;
					}
					
					if (DANFE_VMARGEM.length() > 0) {
						margem = Integer.parseInt( DANFE_VMARGEM );
						colunaInicial += margem;
					}

					
					String nom_arq1 = "/danfe.png";
					String nom_arq2 = "/contdanfe.png";
					String nom_arq3 = "/verso.png";
					String nom_arq5 = "/danfe_rt.png";
					String nom_arq6 = "/cont_danfe_rt.png";
					String nom_arq7 = "/verso_rt.png";
					String nom_arq8 = "/danfe_nfcom.png";
					String nom_arq9 = "/verso_nfcom.png";
					
					// When grade is greater than 0, the grid variants of the image files are
					// chosen.
					if ( grade > 0 ) {
						
						nom_arq1 = "/grd_danfe.png";
						nom_arq2 = "/grd_contdanfe.png";
						nom_arq3 = "/verso.png";
						nom_arq5 = "/grd_danfe_rt.png";
						nom_arq6 = "/grd_contdanfe_rt.png";
						nom_arq7 = "/verso_rt.png";
					}

					// Wider than tall means landscape, which switches names 1 to 7 to their
					// landscape variants, and to grid landscape variants when grade is greater
					// than 0. Example: weight 1190, height 840 and grade 1 give /grd_danfe_psg.png
					// for background 1. Names 8 and 9 never change.
					if ( larguraImagem > alturaImagem ) {
						
						nom_arq1 = "/danfe_psg.png";
						nom_arq2 = "/contdanfe_psg.png";
						nom_arq3 = "/verso_psg.png";
						nom_arq5 = "/danfe_psg_rt.png";
						nom_arq6 = "/contdanfe_psg_rt.png";
						nom_arq7 = "/verso_psg_rt.png";

						if ( grade > 0 ) {
							
							nom_arq1 = "/grd_danfe_psg.png";
							nom_arq2 = "/grd_contdanfe_psg.png";
							nom_arq3 = "/verso_psg.png";
							nom_arq5 = "/grd_danfe_psg_rt.png";
							nom_arq6 = "/grd_contdanfe_psg_rt.png";
							nom_arq7 = "/verso_psg_rt.png";
						}
					}
					
					
					
					// The image is looked for first in the temporario directory. If that parameter
					// is missing, string concatenation makes the path start with "null".
					File arq1 = new File( getParameter("temporario")+nom_arq1 );
					System.out.println("arq1 - Diretorio Imagem : "+arq1);
					File arq2 = new File( getParameter("temporario")+nom_arq2 );
					File arq3 = new File( getParameter("temporario")+nom_arq3 );
					File arq5 = new File( getParameter("temporario")+nom_arq5 );
					File arq6 = new File( getParameter("temporario")+nom_arq6 );
					File arq7 = new File( getParameter("temporario")+nom_arq7 );
					File arq8 = new File( getParameter("temporario")+nom_arq8 );
					System.out.println("arq8 - Diretorio Imagem : "+arq8);

					File arq9 = new File( getParameter("temporario")+nom_arq9 );
					System.out.println("arq9 - Diretorio Imagem : "+arq9);

					int bgimage = Integer.parseInt(getParameter("background"));
					
					
					int buscaResource = 0;
					
					// Flags the fallback when the file chosen by background is not in that
					// directory. Values outside 1 to 3 and 5 to 9 leave the flag at 0.
					switch (bgimage) {
					case 1:
						if ( !arq1.exists() ) 	buscaResource = 1;	
						break;
					case 2:
						if ( !arq2.exists() ) 	buscaResource = 1;	
						break;
					case 3:
						if ( !arq3.exists() ) 	buscaResource = 1;	
						break;
					case 5:
						if ( !arq5.exists() ) 	buscaResource = 1;	
						break;
					case 6:
						if ( !arq6.exists() ) 	buscaResource = 1;	
						break;
					case 7:
						if ( !arq7.exists() ) 	buscaResource = 1;	
						break;

					case 8:
						if ( !arq8.exists() ) 	buscaResource = 1;	
						break;
					case 9:
						if ( !arq9.exists() ) 	buscaResource = 1;	
						break;
						
					default:
						break;
					}				
					
					System.out.println("Background : "+bgimage );
					
					// Found on disk: load the file from its absolute path. Any load failure exits
					// with code 3.
					if ( buscaResource == 0 ) {
											
						switch (bgimage) {
						case 1:
							/*
							 * danfe
							 */
							nomeImagem = arq1.getAbsolutePath();
							System.out.println("1.1 - Diretorio Imagem : "+nomeImagem );	
							break;
						case 2:
							/*
							 * Continuacao do danfe
							 */
							nomeImagem = arq2.getAbsolutePath();
							System.out.println("2.1 - Diretorio Imagem : "+nomeImagem );
							break;
						case 3:
							nomeImagem = arq3.getAbsolutePath();
							System.out.println("3.1 - Diretorio Imagem : "+nomeImagem );
							break;
						case 5:
							/*
							 * Danfe Retrato
							 */
							nomeImagem = arq5.getAbsolutePath();
							System.out.println("5.1 - Diretorio Imagem : "+nomeImagem );
							break;
						case 6:
							/*
							 * Continuacao do danfe Retrato
							 */
							nomeImagem = arq6.getAbsolutePath();
							System.out.println("6.1 - Diretorio Imagem : "+nomeImagem );
							break;
						case 7:
							nomeImagem = arq7.getAbsolutePath();
							System.out.println("7.1 - Diretorio Imagem : "+nomeImagem );
							break;
						case 8:
							/*
							 * Danfe NFCOM
							 */
							nomeImagem = arq8.getAbsolutePath();
							System.out.println("8.1 - Diretorio Imagem : "+nomeImagem );	
							break;
						case 9:
							nomeImagem = arq9.getAbsolutePath();
							System.out.println("9.1 - Diretorio Imagem : "+nomeImagem );
							break;
						default:
							break;
						}
						
					
						try { 
							System.out.println("1 Carrega: Imagem : "+nomeImagem );
							imgTitulo = Image.getInstance(nomeImagem );
							
						} catch (BadElementException e) {
								e.printStackTrace();
								System.out.println("Atenção!\nAntes de entrar em contato com o suporte, verifique a mensagem acima.\nPara o sistema operacional foi retorno o valor 3");
								Runtime.getRuntime().exit(3);
							} catch (MalformedURLException e) {
								e.printStackTrace();
								System.out.println("Atenção!\nAntes de entrar em contato com o suporte, verifique a mensagem acima.\nPara o sistema operacional foi retorno o valor 3");
								Runtime.getRuntime().exit(3);
							} catch (IOException e) {
								e.printStackTrace();
								System.out.println("Atenção!\nAntes de entrar em contato com o suporte, verifique a mensagem acima.\nPara o sistema operacional foi retorno o valor 3");
								Runtime.getRuntime().exit(3);
							}
					}else{
						
						// arquivo não encontrado no diretório temporário: busca a imagem nos recursos
						switch (bgimage) {
						case 1:
							nomeImagem = nom_arq1;
							break;
						case 2:
							nomeImagem = nom_arq2;
							break;
						case 3:
							nomeImagem = nom_arq3;
							break;
						case 5:
							nomeImagem = nom_arq5; 
							break;
						case 6:
							nomeImagem = nom_arq6; 
							break;
						case 7:
							nomeImagem = nom_arq7; 
							break;
						case 8:
							nomeImagem = nom_arq8; 
							break;
						case 9:
							nomeImagem = nom_arq9;
							break;
						default:
							break;
						}

						System.out.println("2 Carrega: Imagem : "+nomeImagem );
						// Not on disk: the same name, which starts with '/', is looked up from the
						// classpath root.
						imgURL = getClass().getResource(nomeImagem); 
						try {
							imgTitulo = Image.getInstance(imgURL);

						} catch (BadElementException e) {
							e.printStackTrace();
							System.out.println("Atenção!\nAntes de entrar em contato com o suporte, verifique a mensagem acima.\nPara o sistema operacional foi retorno o valor 3");
							Runtime.getRuntime().exit(3);
						} catch (MalformedURLException e) {
							e.printStackTrace();
							System.out.println("Atenção!\nAntes de entrar em contato com o suporte, verifique a mensagem acima.\nPara o sistema operacional foi retorno o valor 3");
							Runtime.getRuntime().exit(3);
						} catch (IOException e) {
							e.printStackTrace();
							System.out.println("Atenção!\nAntes de entrar em contato com o suporte, verifique a mensagem acima.\nPara o sistema operacional foi retorno o valor 3");
							Runtime.getRuntime().exit(3);
						}

					}

					// Scaled to the page parameters and drawn through a template at the offsets
					// worked out above.
					imgTitulo.scaleAbsoluteWidth(larguraImagem);
					imgTitulo.scaleAbsoluteHeight(alturaImagem);

					imgTitulo.setAbsolutePosition(0, 0);

					PdfTemplate tempImagem = cb.createTemplate(
							larguraImagem, alturaImagem);

					try {
						// Adicionando a imagem a partir do objeto Image
						tempImagem.addImage(imgTitulo);
						cb.addTemplate(tempImagem, linhaInicial,
								colunaInicial);
					} catch (DocumentException e) {
						e.printStackTrace();
						System.out
								.println("Atenção!\nAntes de entrar em contato com o suporte, verifique a mensagem acima.\nPara o sistema operacional foi retorno o valor 6");
						// A failure to add the background image ends the process with code 6.
						Runtime.getRuntime().exit(6);
					}
					
					
					
										
					// Adiciona a imagem do rodapé
					
					// The footer image has a fixed size of 125 by 18 at (780, 17), unaffected by
					// the margins; on landscape pages its x moves to 1165.
					float larguraImg = 125;
					float alturaImg = 18;
					float linhaIni = 780;
					float colunaIni = 17;
					
					
					if ( larguraImagem > alturaImagem ) {
						linhaIni =1165;
					}
					
					String nomeImgRodape = "/by_totvs.png";
							

					// The footer comes only from classpath resources. Its failures are printed and
					// do not stop the page.
					imgURL = getClass().getResource(nomeImgRodape);
					
					try {

						Image imgRodape = Image.getInstance(imgURL);
					 
						imgRodape.scaleAbsoluteWidth(larguraImg);
						imgRodape.scaleAbsoluteHeight(alturaImg);
						imgRodape.setAbsolutePosition(0, 0);

						PdfTemplate tempRodape = cb.createTemplate(larguraImg, alturaImg);

						
						// Adicionando a imagem a partir do objeto Image
						tempRodape.addImage(imgRodape);
						cb.addTemplate(tempRodape, linhaIni, colunaIni);
					} catch (Exception ex) {
						System.out.println(ex.getMessage());
					}
										

				}

			}

			// This dispatch also runs for criarNovaPagina lines, which match none of the branches.
			// Unrecognized commands are ignored. The branches use startsWith, so
			// adicionaTextoVertical must be tested before adicionaTexto, and defineCorRGB before
			// defineCor.
			if (comando.startsWith("easypdf=adicionaImagem")) {
				this.adicionaImagem(comando);

			} else if (comando.startsWith("easypdf=adicionaGrade")) {
				this.adicionaGrade();

			} else if (comando.startsWith("easypdf=adicionaTextoVertical")) {
				this.adicionaTextoVertical(comando);

			} else if (comando.startsWith("easypdf=adicionaTexto")) {
				this.adicionaTexto(comando);

			} else if (comando.startsWith("easypdf=defineFonte")) {
				this.defineFonte(comando);

			} else if (comando.startsWith("easypdf=codigobarras")) {
				this.codigobarras(comando);

			} else if (comando.startsWith("easypdf=defineCorRGB")) {
				this.defineCorRGB(comando);

			} else if (comando.startsWith("easypdf=defineCor")) {
				this.defineCor(comando);

			}

		}

	}

	/**
	 * Closing writes out the file; it must follow processaPDF, and no command can run afterward.
	 */
	public void finalizaPDF() {
		document.close();
	}

	/**
	 * Returns the arquivopdf.
	 * 
	 * @return String
	 */
	public String getArquivopdf() {
		return arquivopdf;
	}

	/**
	 * Sets the arquivopdf.
	 * 
	 * @param arquivo
	 *            The arquivopdf to set
	 */
	public void setArquivopdf(String arquivo) {
		// The constructor uses this path to open the output stream, so a change made afterward
		// does not move the PDF.
		this.arquivopdf = arquivo;
	}

	/**
	 * Returns the imagemfundo.
	 * 
	 * @return String
	 */
	public String getImagemfundo() {
		return imagemfundo;
	}

	/**
	 * Sets the imagemfundo.
	 * 
	 * @param imagem
	 *            The imagemfundo to set
	 */
	public void setImagemfundo(String imagem) {
		this.imagemfundo = imagem;
	}

}
