public final class Solver
{
	public Contact[] contacts;

	public int count;

	public Body bodyA;

	public Body bodyB;

	public int iterations;

	public static Contact[] tempContacts = new Contact[2];

	public Solver next;



	public Solver()
	{
		contacts = new Contact[2];
		contacts[0] = new Contact();
		contacts[1] = new Contact();
	}



	public final void solveContacts(int flipMode)
	{
		Body bodyA = this.bodyA;
		Body bodyB = this.bodyB;
		int vibrateFlag = 0;

		if (GameScreen2.drawTimer)
		{
			vibrateFlag = 13107;
		}

		for (int i = 0; i < count; i++)
		{
			Contact contact;
			(contact = contacts[i]).vecA.vecX = contact.pos.vecX - bodyA.pos.vecX;
			contact.vecA.vecY = contact.pos.vecY - bodyA.pos.vecY;
			contact.vecB.vecX = contact.pos.vecX - bodyB.pos.vecX;
			contact.vecB.vecY = contact.pos.vecY - bodyB.pos.vecY;

			int relAX = contact.pos.vecX - bodyA.pos.vecX;
			int relAY = contact.pos.vecY - bodyA.pos.vecY;
			int relBX = contact.pos.vecX - bodyB.pos.vecX;
			int relBY = contact.pos.vecY - bodyB.pos.vecY;

			int dotA = (int) ((relAX * (long) contact.normal.vecX >> 16) + (relAY * (long) contact.normal.vecY >> 16));
			int dotB = (int) ((relBX * (long) contact.normal.vecX >> 16) + (relBY * (long) contact.normal.vecY >> 16));

			// Effective mass along the contact normal
			contact.speed = (int) ((65536L * 65536L) / (bodyA.invWeight + bodyB.invWeight +
					(int) (((long) bodyA.invArea * ((int) (((long) relAX * relAX) >> 16) + (int) (((long) relAY * relAY) >> 16) - (int) (((long) dotA * dotA) >> 16)) >> 16)) +
					(int) (((long) bodyB.invArea * ((int) (((long) relBX * relBX) >> 16) + (int) (((long) relBY * relBY) >> 16) - (int) (((long) dotB * dotB) >> 16)) >> 16))));

			int normalX = contact.normal.vecY;
			int normalY = -contact.normal.vecX;
			dotA = (int) ((relAX * (long) normalX >> 16) + (relAY * (long) normalY >> 16));
			dotB = (int) ((relBX * (long) normalX >> 16) + (relBY * (long) normalY >> 16));

			// Effective mass along the contact tangent
			contact.weight = (int) ((65536L * 65536L) / (bodyA.invWeight + bodyB.invWeight +
					(int) (((long) bodyA.invArea * ((int) (((long) relAX * relAX) >> 16) + (int) (((long) relAY * relAY) >> 16) - (int) (((long) dotA * dotA) >> 16)) >> 16)) +
					(int) (((long) bodyB.invArea * ((int) (((long) relBX * relBX) >> 16) + (int) (((long) relBY * relBY) >> 16) - (int) (((long) dotB * dotB) >> 16)) >> 16))));

			contact.angleOffset = (int) ((((long) (-vibrateFlag) * flipMode) >> 16) * Math.min(0, contact.kind + 655) >> 16);

			if (GameScreen2.drawHud)
			{
				int forceX = (int) ((contact.tension * (long) contact.normal.vecX >> 16) + (contact.length * (long) normalX >> 16));
				int forceY = (int) ((contact.tension * (long) contact.normal.vecY >> 16) + (contact.length * (long) normalY >> 16));

				this.bodyA.accel.vecX -= (int) ((bodyA.invWeight * (long) forceX) >> 16);
				this.bodyA.accel.vecY -= (int) ((bodyA.invWeight * (long) forceY) >> 16);
				this.bodyA.heading -= (int) (((long) bodyA.invArea * ((int) (((long) relAX * forceY) >> 16) - (int) (((long) relAY * forceX) >> 16))) >> 16);
				this.bodyB.accel.vecX += (int) ((bodyB.invWeight * (long) forceX) >> 16);
				this.bodyB.accel.vecY += (int) ((bodyB.invWeight * (long) forceY) >> 16);
				this.bodyB.heading += (int) (((long) bodyB.invArea * ((int) (((long) relBX * forceY) >> 16) - (int) (((long) relBY * forceX) >> 16))) >> 16);
			}
		}
	}



	public final void updateContacts(Contact[] newContacts, int index)
	{
		tempContacts[0] = GameScreen2.leftStick;
		tempContacts[1] = GameScreen2.rightStick;

		for (int i = 0; i < index; i++)
		{
			Contact incoming = newContacts[i];
			int foundIndex = -1;

			for (int j = 0; j < count; j++)
			{
				if (incoming.index == contacts[j].index)
				{
					foundIndex = j;
					break;
				}
			}

			if (foundIndex > -1)
			{
				Contact temp = tempContacts[i];
				Contact old = contacts[foundIndex];
				temp.copyFrom(incoming);

				if (GameScreen2.drawScore)
				{
					temp.tension = old.tension;
					temp.length = old.length;
					temp.friction = old.friction;
				}
				else
				{
					temp.tension = 0;
					temp.length = 0;
					temp.friction = 0;
				}
			}
			else
			{
				tempContacts[i].copyFrom(newContacts[i]);
			}
		}

		for (int i = 0; i < index; i++)
		{
			contacts[i].copyFrom(tempContacts[i]);
		}

		count = index;
	}
}
