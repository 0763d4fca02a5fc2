/*
 * Holds one ordering rule for a file-name group: the group name, an order keyword such as ASC or
 * DESC, and an optional step, where -1 means no step. extractOrderParis builds these from a
 * comma-separated list of name=order or name=order_step entries, and FileSequenceUtil uses any
 * step other than -1 as the numeric gap between consecutive files.
 */
package com.hp.ov.activator.mwfm.engine.module.extend.ftphandling;

public class FileOrderPolicy
{	
	/**
	 * -1 marks a policy without a step, and the two-argument constructor leaves it at that value.
	 */
	private int step = -1;
	private String nameGroup = null;
	private String order = null;
	
	/**
	 * Extract file order pair.
	 * 
	 * For Example:
	 * sequenceId=ASC,subSequenceId=DESC_4
	 * =>
	 * sequenceId,ASC
	 * subSequenceId,DESC,4
	 * 
	 * @param fileOrder
	 * @return
	 */
	public static FileOrderPolicy[] extractOrderParis(String fileOrder){		
		String[] tmp=fileOrder.split(",");
		FileOrderPolicy[] retval=new FileOrderPolicy[tmp.length];
		for(int i=0; i<tmp.length; i++){
			// Each entry needs '=' followed by text, or reading pairTmp[1] throws
			// ArrayIndexOutOfBoundsException.
			String[] pairTmp=tmp[i].trim().split("=");
			String order=pairTmp[1];
			FileOrderPolicy pair=null;
			if(order.contains("_")){
				//special case: step= _4 or _-8. 
				
				int index=order.indexOf("_");
				
				// The step is the text after the first underscore, so DESC_4 gives 4 and ASC_-8
				// gives -8.
				String strSteps=order.substring(index+1);

				int steps=-1;
				try{
					steps=Integer.parseInt(strSteps);
				}catch(Exception e){
					// A step that cannot be parsed becomes -1, so the entry acts as if it had no
					// step.
					steps=-1;
					//invalid steps
				}

				// Dropping the first underscore and everything after it turns DESC_4 into the
				// order DESC.
				pair=new FileOrderPolicy(pairTmp[0], order.replaceAll("_.*", ""), steps);
			}else{
				pair=new FileOrderPolicy(pairTmp[0], order);
			}
			
			retval[i]=pair;					
		}		
		return retval;
	}
	
	public FileOrderPolicy(String nameGroup, String order){
		this.nameGroup=nameGroup;
		this.order=order;
	}
	
	public FileOrderPolicy(String nameGroup, String order, int step){
		this.nameGroup=nameGroup;
		this.order=order;
		this.step=step;
	}
	
	public int getStep()
	{
		return step;
	}

	public void setStep(int step) 
	{
		this.step = step;
	}

	public String getNameGroup() 
	{
		return nameGroup;
	}

	public void setNameGroup(String nameGroup) 
	{
		this.nameGroup = nameGroup;
	}

	public String getOrder() 
	{
		return order;
	}

	public void setOrder(String order) 
	{
		this.order = order;
	}
}
