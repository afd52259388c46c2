/*
 * Shared base for CMS records: id, default and Japanese name and detail, plus update and create
 * times kept as strings. The locale-aware getters fall back to the default text when no Japanese
 * text is stored. Equality and hash use only the class, id and default name.
 */
package jp.co.vellato.android.spcms.model;

/**
 * CmsBaseObject is represents an object which holds CMS data.
 * CmsBaseObject isn't able to instantiation due
 * to represents above object simplicity.
 */
abstract class CmsBaseObject {
	
	/**
	 * Used for Object dump formatting. 
	 */
	private static char NEW_LINE = '\n';
	
    private int id;
	private String name;
	private String detail;

	private String nameJa;
	private String detailJa;
	
	private String updateTime;
	private String createTime;
	
	/**
	 * The locale must be non-null. Only "ja" selects detailJa, and only when it is set; any other
	 * locale gets the default detail.
	 */
	public String getDetail(String locale) {
		
		String result = detail;
		final String LANG_JA = "ja";
		if( locale.equals(LANG_JA)) {
			if (detailJa != null) {
				result  = detailJa;
			}
		}	
		return result;
	}
	
	/**
	 * Only the "ja" locale is stored; other locales are ignored. The literal text "null" is stored
	 * as null, so getDetail("ja") falls back to the default detail.
	 */
	public void setDetail(String detail, String locale) {
		if( locale.equals("ja")) {
			if (detail != null && detail.equals("null")) {
				detailJa = null;
			} else {
				detailJa = detail;
			}
		}
	}
	
	/**
	 * Same fallback as getDetail(String): "ja" with a null nameJa returns the default name.
	 */
	public String getName(String locale) {
		String result = name;
		final String LANG_JA = "ja";
		if( locale.equals(LANG_JA)) {
			if (nameJa != null) {
				result  = nameJa;
			}
		}
		return result;
	}
	
	/**
	 * Mirrors setDetail(String, String): only "ja" is kept, and the text "null" becomes null.
	 */
	public void setName(String name, String locale) {
		if( locale.equals("ja")) {
			if (name != null && name.equals("null")) {
				nameJa = null;
			} else {
				nameJa = name;
			}
		}
	}
	public final int getId() {
		return id;
	}
	public final void setId(int id) {
		this.id = id;
	}
	public final String getName() {
		return name;
	}
	public final void setName(String name) {
		this.name = name;
	}
	public final String getDetail() {
		return detail;
	}
	public final void setDetail(String detail) {
		this.detail = detail;
	}
	public final void setUpdateTime(String updateTime) {
		this.updateTime = updateTime;
		
	}
	public String getUpdateTime() {
		return updateTime;
	}
	
	public String getCreateTime() {
		return createTime;
	}
	public final void setCreateTime(String createTime) {
		this.createTime = createTime;
	}
	
	/**
	 * An id of 0, the int default, is printed as a placeholder note. Null name or detail prints as
	 * "null". Each field ends with a newline.
	 */
	protected StringBuilder dumpObject () {
		final StringBuilder bf = new StringBuilder();
		
		bf.append("id:");
		
		if(id == 0) {
			bf.append(" Non id (value is default int)");
		} else {
			bf.append(id);
		}
		bf.append(NEW_LINE).append("Name:");
		
		if(name == null) {
			bf.append("null");
		} else {
			bf.append(name);
		}
		bf.append(NEW_LINE).append("Detail:");
		
		if(detail == null) {
			bf.append("null");
		} else {
			bf.append(detail);
		}
		bf.append(NEW_LINE);
		
		return bf;
	}
	

	@Override
	public String toString() {
		StringBuilder bf = new StringBuilder();
		bf.append(super.toString());
		bf.append(NEW_LINE);
		bf.append(dumpObject());
		
		return bf.toString();
	}

	/**
	 * Uses id and default name, the same fields equals compares, so equal objects hash alike; the
	 * Japanese fields and times are ignored.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = prime + id;
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Exact class comparison, so an Item never equals a Product with the same id and name.
		if (getClass() != obj.getClass())
			return false;
		CmsBaseObject other = (CmsBaseObject) obj;
		if (id != other.id)
			return false;
		if (name == null) {
			if (other.name != null)
				return false;
		} else if (!name.equals(other.name))
			return false;
		return true;
	}
}
