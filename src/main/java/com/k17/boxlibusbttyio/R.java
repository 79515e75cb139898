package com.k17.boxlibusbttyio;

public final class R {
	
	private R() {}
}
