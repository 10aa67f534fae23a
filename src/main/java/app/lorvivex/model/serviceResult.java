/*
 * Holds an operation, a type, a text and a JSONObject as one result. The four-argument constructor
 * routes every value through the setters, while the three-argument one skips the operation, so
 * getOperation then returns null, as every getter does after the empty constructor. Each setter
 * can replace its part later.
 */
package app.lorvivex.model;

import org.json.JSONObject;

// Clase para obtener los datos de los resultados en formato JSon del WebService
public class serviceResult
{
	private String  jOperation;
	private String  jType;
	private String  jText;
	private JSONObject jResult;


	public serviceResult() {}

	public serviceResult(String operacion, String tipo, String text, JSONObject jRes)
	{
	   setOperation(operacion);
       setType(tipo);
       setText(text);
       setResult(jRes);
	}

    public serviceResult(String tipo, String text, JSONObject jRes)
    {
        setType(tipo);
        setText(text);
        setResult(jRes);
    }

	public String getOperation()
	{
		return jOperation;
	}

	public void setOperation(String op)
	{
		jOperation = op;
	}

	public String getType()
	{
		return jType;
	}

	public void setType(String tipo)
	{
		jType = tipo;
	}

	public String getText()
	{
		return jText;
	}

	public void setText(String text)
	{
		jText = text;
	}

	public JSONObject getResult()
	{
		return jResult;
	}

	public void setResult(JSONObject jres)
	{
		jResult = jres;
	}
}
