package fma.filter.emf.model;

import fma.filter.emf.model.parser.EmfModelBuilder;
import fma.filter.model.emf.compiler.FmaCompilerSentineledEmfObjects;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import moment2.registry.EmfMetamodelRegistry;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.common.util.WrappedException;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.impl.ResourceImpl;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.ecore.xmi.impl.XMIResourceImpl;

public class FmaResourceImpl extends ResourceImpl {

	private EmfMetamodelRegistry emfRegistry;
	private FmaCompilerSentineledEmfObjects compiler = new FmaCompilerSentineledEmfObjects();
	private EmfModelBuilder mBuilder; // needed to have access to fmaModel

	public FmaResourceImpl(){
	}
	
	public FmaResourceImpl(URI uri, EmfMetamodelRegistry reg){
		super(uri);
		this.emfRegistry = reg;
	}
	
	/**
	 * Writes the compiled model and closes the given stream; any failure is rethrown carrying only
	 * its message.
	 */
	protected void doSave(OutputStream outputStream, Map<?, ?> options)
			throws IOException {
		try{
			BufferedOutputStream out = new BufferedOutputStream(outputStream);
			out.write(compiler.compileModel(this).getBytes()); 
			out.flush(); 
			out.close();
		} catch(Exception e){
			throw new UnsupportedOperationException(e.getMessage());
		}
	}
	
	/**
	 * The stream is not read. The model is parsed from this resource's URI, written to a sibling
	 * ".xmi" file and moved into this resource, then the file is deleted. A failure to parse or
	 * build the model is thrown as an IOException.
	 */
	protected void doLoad(InputStream inputStream, Map<?, ?> options) throws IOException {
		
		URI xmiUri = null;
		try {
			mBuilder = new EmfModelBuilder(uri, emfRegistry);
			xmiUri = uri.appendFileExtension("xmi");
			Resource r = mBuilder.save(xmiUri);
			// EMF contents have a single owner, so adding the objects here removes them from the
			// temporary resource.
			getContents().addAll(r.getContents());
						
		} catch (Exception e) {
			throw new IOException(e);
		}finally {
			// Deleting temporary file
			if (xmiUri != null) {
				File f = new File(xmiUri.toFileString());
				if (f.exists()) {
					f.delete();
				}
			}
		}
		
	}
	
	/**
	 * Same steps as doLoad, reading from this resource's URI; a failure is thrown wrapped in a
	 * WrappedException.
	 */
	public void load(String inputString) {
		
		URI xmiUri = null;
		try {
			mBuilder = new EmfModelBuilder(uri, emfRegistry);
			xmiUri = uri.appendFileExtension("xmi");
			Resource r = mBuilder.save(xmiUri);
			getContents().addAll(r.getContents());
						
		} catch (Exception e) {
			throw new WrappedException(e);
		}finally {
			// Deleting temporary file
			if (xmiUri != null) {
				File f = new File(xmiUri.toFileString());
				if (f.exists()) {
					f.delete();
				}
			}
		}
		
	}

	/**
	 * Returns deep copies; edits to the returned resource do not reach this one.
	 */
	public Resource getXMIResource() {
		Resource r = new XMIResourceImpl();
		r.getContents().addAll(EcoreUtil.copyAll(getContents()));
		return r;
	}
	
	/**
	 * Only valid after a load, which sets mBuilder. Adding the model here takes it out of the
	 * resource it was parsed into.
	 */
	public Resource getFmaModelResource() {
		Resource r = new XMIResourceImpl();
		r.getContents().add(mBuilder.getFmaModel());
		return r; 
	}
	
	/**
	 * @return the compiler
	 */
	public FmaCompilerSentineledEmfObjects getCompiler() {
		return compiler;
	}

	/**
	 * @return the mBuilder
	 */
	public EmfModelBuilder getMBuilder() {
		return mBuilder;
	}


}
