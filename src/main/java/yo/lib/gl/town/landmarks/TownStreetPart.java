/*
 * Assembles the town street at distance 300 from its landmark parts: second-line houses, church,
 * cinema, town hall, school and a country flag. Every part except the town hall is given distance
 * 310. Each landmark apart from the two flag parts is kept in a public field and made visible.
 */
package yo.lib.gl.town.landmarks;

import yo.lib.gl.scenes.town.hall.TownHallPart;
import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.landscape.parts.StaticObjectPart;

public class TownStreetPart extends LandscapePart {
	public SecondLineHouse1Part secondLineHouse1;
	public ChurchPart church;
	public CinemaPart cinema;
	public TownHallPart townHall;
	public SchoolPart school;
	public SecondLineHouse2Part secondLineHouse2;
	public SecondLineHouse3Part secondLineHouse3;
	
	public TownStreetPart(String id) {
		super(id);
		
		float distance = 300f;
		setDistance(distance);
		
		// second line house 1
		secondLineHouse1 = new SecondLineHouse1Part("second_line_house_1", 310);
		add(secondLineHouse1);
		secondLineHouse1.setVisible(true);
		
		// church
		church = new ChurchPart("church", 310);
		add(church);
		church.setVisible(true);
		
		// cinema
		cinema = new CinemaPart("cinema", 310);
		add(cinema);
		cinema.setVisible(true);
		
		// town hall
		townHall = new TownHallPart("town_hall");
		add(townHall);
		townHall.setVisible(true);

		// A static flag part is added hidden and non-interactive. The CountryFlagPart added after
		// it draws the visible pole and flag.
		StaticObjectPart flagPart = new StaticObjectPart("flag", 310);
		flagPart.interactive = false;
		flagPart.setVisible(false);
		add(flagPart);
		
		CountryFlagPart cfp = new CountryFlagPart("flag2", 310);
		add(cfp);
		
		// school
		school = new SchoolPart("school", 310);
		add(school);
		school.setVisible(true);
		
		// second line house 2
		secondLineHouse2 = new SecondLineHouse2Part("second_line_house_2", 310);
		add(secondLineHouse2);
		secondLineHouse2.setVisible(true);
		
		// second line house 3
		secondLineHouse3 = new SecondLineHouse3Part("second_line_house_3", 310);
		add(secondLineHouse3);
		secondLineHouse3.setVisible(true);
	}
}
